package com.dormerex.stammbaum;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import app.asset.DebugLog;
import app.asset.ResourceUtils;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

public class PersonInfoActivity extends AppCompatActivity {

    // UI
    private WebView webView;

    // Params
    private int personId;

    /**
     * Returns text only for event types 2 (born) and 13 (died); any other type gives the empty
     * string. The label comes first, then the date if present, then the localized city connector
     * and the city if present. For example, type 2 with date "1850" and city "Ulm" gives the born
     * label + " 1850 " + connector + " Ulm". A missing date or city just drops that part.
     */
    private String formatEventText(Bundle event){
        String eventText = "";
        int eventTypeID = event.getInt("eventType");

        if (eventTypeID == 2 || eventTypeID == 13){
            if (eventTypeID == 2){
                eventText += (getString(R.string.person_info_born) + " ");
            }
            if (eventTypeID == 13){
                eventText += (getString(R.string.person_info_died) + " ");
            }
            String eventDate = event.getString("date");
            if (eventDate != null){
                eventText += eventDate;
            }
            String eventCity = event.getString("city");
            if (eventCity != null){
                eventText += (" " + getString(R.string.person_info_event_city) + " ");
                eventText += eventCity;
            }
        }

        return eventText;
    }

    private void loadPersonPage(int personID){

        // Non-positive ids leave the WebView empty, including the 0 that onCreate passes when the
        // intent has no "id" extra.
        if (personID <= 0) return;

        // Each section below is appended after the template, and the body and html tags are closed
        // only at the very end.
        String html = App.loadHtml("personinfo");

        GenealogyDao.Individual individual = App.familyRepository.getIndividual(personID);
        ArrayList<Bundle> events = App.familyRepository.getIndividualEvents(personID);
        // The page shows only one relation family, and the partner, marital-event and children
        // sections all check that it is greater than zero.
        int relationFamilyID = App.familyRepository.getFamilyRelationId(personID);
        // parentFamilyID is passed to getCouple and getChildIds without a check. Its sections
        // appear only when those lists have enough entries.
        int parentFamilyID = App.familyRepository.getParentFamilyId(personID);

        // Extract header info from individual events
        String natuText = "";
        String occuText = "";
        String bornText = "";
        String diedText = "";
        // Birth and death keep only the last matching event, because each one overwrites the text.
        // Types 18 and 50 both go into natuText, and type 52 goes into occuText, joined with ", "
        // in event order. For example, two type-52 events "Baker" and "Miller" give "Baker,
        // Miller".
        for (Bundle event : events){
            int eventTypeID = event.getInt("eventType");

            if (eventTypeID == 2){
                bornText = formatEventText(event);
            }
            if (eventTypeID == 13){
                diedText = formatEventText(event);
            }
            if (eventTypeID == 18){
                if (!natuText.isEmpty())
                    natuText += ", ";
                natuText += event.getString("desc");
            }
            if (eventTypeID == 50){
                if (!natuText.isEmpty())
                    natuText += ", ";
                natuText += event.getString("desc");
            }
            if (eventTypeID == 52){
                if (!occuText.isEmpty())
                    occuText += ", ";
                occuText += event.getString("desc");
            }
        }

        String personPage = html;
        // Image
        personPage += "<div id='block'>";
        boolean image_show = false;
        boolean image_popup = false;
        String image_url = "";
        // Without a family directory the photo comes from the bundled assets under media/. With a
        // directory, the thumbnail comes from its _thumbs folder, and the full-size file in the
        // directory root decides whether the photo becomes a zoom link.
        if (App.familyDir == null){
            if (ResourceUtils.assetExists(this, "media/" + individual.imageLink)){
                image_url = "file:///android_asset/media/" + individual.imageLink;
                image_show = true;
            }
        }
        else {
            if ((individual.imageLink != null) && (individual.imageLink.length() > 0)){
                image_url = App.familyDir.getAbsolutePath() + "/_thumbs/" + individual.imageLink;
                image_show = new File(image_url).exists();
                image_popup = new File(App.familyDir.getAbsolutePath(),individual.imageLink).exists();
            }
        }
        if ((image_show) && !image_url.isEmpty()) {
            if (image_popup) {
                // EngineLinkWebViewClient turns this engine link into ZoomImageActivity, with
                // imageLink as the "File" extra.
                personPage += ("<a href='engine://image," + individual.imageLink + "'>");
            }
            personPage += ("<img style='float:left; margin-right:16px; margin-bottom:16px; max-width:auto; height:6em;' src='" + image_url + "'>");
            if (image_popup) {
                personPage += "</a>";
            }
        }

        // Header
        personPage += String.format("<b>%s</b><br>", individual.getFullName());
        if (!bornText.isEmpty()) {
            personPage += bornText + "<br>";
        }
        if (!diedText.isEmpty()) {
            personPage += diedText + "<br>";
        }
        if (!occuText.isEmpty()) {
            personPage += getString(R.string.person_info_occu) + " " + occuText + "<br>";
        }
        if (!natuText.isEmpty()) {
            personPage += getString(R.string.person_info_natu) + " " + natuText + "<br>";
        }
        personPage += "</div>";


        // Gather other connections...

        // Parents
        ArrayList<GenealogyDao.Individual> parents = App.familyRepository.getCouple(parentFamilyID);
        // genderId 1, 2 and 3 pick the son, daughter or child heading. Any other value leaves the
        // bold heading empty but still lists the parents.
        if (parents.size() > 0){
            personPage += "<hr>";
            personPage += "<div id='block'>";
            personPage += "<b>";
            if (individual.genderId == 1){
                personPage += getString(R.string.person_info_son_of);
            }
            if (individual.genderId == 2){
                personPage += getString(R.string.person_info_daughter_of);
            }
            if (individual.genderId == 3){
                personPage += getString(R.string.person_info_child_of);
            }
            personPage += "</b><br><br>";
            personPage += "<ul>";
            for (GenealogyDao.Individual parent : parents){
                personPage += "<li>";
                personPage += formatPersonLink(parent);
                personPage += "</li>";
            }
            personPage += "</ul>";
            personPage += "</div>";
        }

        // Brothers and sisters
        ArrayList<Integer> siblings = App.familyRepository.getChildIds(parentFamilyID);
        // The child list of the parent family includes the person, so more than one id means at
        // least one real sibling. The loop skips the person's own id.
        if (siblings.size() > 1){
            personPage += "<hr>";
            personPage += "<div id='block'>";
            personPage += ("<b>" + getString(R.string.person_info_brosis) + "</b><br><br>");
            personPage += "<ul>";
            for (Integer id : siblings){
                if (id != personID){
                    personPage += "<li>";
                    GenealogyDao.Individual sibling = App.familyRepository.getIndividual(id);
                    personPage += formatPersonLink(sibling);
                    personPage += "</li>";
                }
            }
            personPage += "</ul>";
            personPage += "</div>";
        }

        // Biography
        String noteText = App.familyRepository.getNote(1, personID);
        // The note is inserted as raw HTML, and a null result omits the whole section.
        if (noteText != null) {
            personPage += "<hr>";
            personPage += "<div id='block'>";
            personPage += "<b>" + getString(R.string.person_info_bio_notes) + "</b><br>";
            personPage += noteText;
            personPage += "</div>";
        }

        // Events
        if (events.size() > 0){
            personPage += "<hr>";
            personPage += "<div id='block'>";
            personPage += ("<b>" + getString(R.string.person_info_bio_events) + "</b><br><br>");
            personPage += "<ul>";
            for (Bundle event : events){
                personPage += "<li>";
                int eventTypeID = event.getInt("eventType");
                // Events of type 23 show no type-name line, only their date, place and
                // description.
                if (eventTypeID != 23){
                    String eventName = App.eventTypes.getEventType(eventTypeID);
                    personPage += eventName + "<br>";
                }
                String eventDate = event.getString("date");
                String eventCity = event.getString("city");
                // When both date and city exist they share one line as "date - city". Otherwise
                // each one that exists gets its own line.
                if (eventDate != null && eventCity != null){
                    personPage += (eventDate + " - " + eventCity + "<br>");
                }
                else{
                    if (eventDate != null){
                        personPage += (eventDate + "<br>");
                    }
                    if (eventCity != null){
                        personPage += (eventCity + "<br>");
                    }
                }
                String eventNote = event.getString("desc");
                if (eventNote != null){
                    personPage += eventNote + "<br>";
                }
                personPage += "<br>";
                personPage += "</li>";
            }
            personPage += "</ul>";
            personPage += "</div>";
        }

        // Marital relationships
        if (relationFamilyID > 0){

            personPage += "<hr>";
            personPage += "<div id='block'>";
            personPage += "<b>" + getString(R.string.person_info_marital_conn) + "</b><br><br>";
            personPage += "<ul>";

            personPage += "<li>";

            // The partner is taken as the other member of the relation family. The marital-events
            // block below looks it up again to use in its own heading.
            GenealogyDao.Individual otherPartner = App.familyRepository.getOtherPartner(relationFamilyID, personID);
            personPage += formatPersonLink(otherPartner);

            personPage += "</li>";
            personPage += "</ul>";
            personPage += "</div>";
        }

        // Marital events
        if (relationFamilyID > 0){
            GenealogyDao.Individual otherPartner = App.familyRepository.getOtherPartner(relationFamilyID, personID);
            ArrayList<Bundle> maritalEvents = App.familyRepository.getFamilyEvents(relationFamilyID);
            if (maritalEvents.size() > 0){
                personPage += "<hr>";
                personPage += "<div id='block'>";
                personPage += ("<b>" + getString(R.string.person_info_marital_events) + "</b><br>");
                // The partner's name is the subheading, so the marital events read as belonging to
                // this couple.
                personPage += "<b>" + otherPartner.getFullName() + "</b><br><br>";
                personPage += "<ul>";
                for (Bundle event : maritalEvents){
                    personPage += "<li>";
                    int eventTypeID = event.getInt("eventType");
                    if (eventTypeID != 23){
                        String eventName = App.eventTypes.getEventType(eventTypeID);
                        personPage += eventName + "<br>";
                    }
                    String eventDate = event.getString("date");
                    String eventCity = event.getString("city");
                    if (eventDate != null && eventCity != null){
                        personPage += (eventDate + " - " + eventCity + "<br>");
                    }
                    else{
                        if (eventDate != null){
                            personPage += (eventDate + "<br>");
                        }
                        if (eventCity != null){
                            personPage += (eventCity + "<br>");
                        }
                    }
                    String eventNote = event.getString("desc");
                    if (eventNote != null){
                        personPage += eventNote + "<br>";
                    }
                    personPage += "<br>";
                    personPage += "</li>";
                }
                personPage += "</ul>";
                personPage += "</div>";
            }
        }

        // Descendants
        if (relationFamilyID > 0) {
            // Children of the person's own relation family, skipping the person's id in the same
            // way as the sibling list.
            ArrayList<Integer> descendants = App.familyRepository.getChildIds(relationFamilyID);
            if (descendants.size() > 0) {
                personPage += "<hr>";
                personPage += "<div id='block'>";
                personPage += "<b>" + getString(R.string.person_info_descendants) + "</b><br><br>";
                personPage += "<ul>";
                for (Integer id : descendants) {
                    if (id != personID) {
                        personPage += "<li>";
                        GenealogyDao.Individual descendant = App.familyRepository.getIndividual(id);
                        personPage += formatPersonLink(descendant);
                        personPage += "</li>";
                    }
                }
                personPage += "</ul>";
                personPage += "</div>";
            }
        }

        personPage += "</body></html>";

        // The asset base URL lets relative references in the template resolve against the bundled
        // html folder. The null history URL means no separate history entry is recorded.
        webView.loadDataWithBaseURL("file:///android_asset/html/", personPage, "text/html", null, null);
    }

    /**
     * Catches every navigation from the page, so the page itself is the only content this WebView
     * ever shows.
     */
    private class EngineLinkWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Process link
            String urlDecoded = url;
            try {
                // Decoding turns percent escapes back into plain characters, so file names with
                // spaces or encoded commas are read correctly. If decoding fails, the raw URL is
                // used.
                urlDecoded = URLDecoder.decode(url, "UTF-8");
            }
            catch (Exception e){
                // Keep the undecoded url.
                e.printStackTrace();
            }

            // Engine Link
            if (urlDecoded.indexOf("engine://") == 0){
                String code = urlDecoded.substring(9);
                String[] args = code.split(",");

                // Exactly two comma-separated parts are required. A file name that contains a
                // comma falls through to the unprocessed-link warning.
                if (args.length == 2){

                    // Image link
                    if (args[0].equals("image")) {
                        Intent showImage = new Intent(PersonInfoActivity.this, ZoomImageActivity.class);
                        showImage.putExtra("File", args[1]);
                        startActivity(showImage);
                        return true;
                    }

                }

                // Other engine links
                DebugLog.warn("### WebViewClient ###", "UNPROCESSED ENGINE LINK: " + urlDecoded);
                return true;
            }

            // Other types of link
            DebugLog.warn("### WebViewClient ###", "### UNPROCESSED URL: " + urlDecoded + " ###");
            // Returning true for every URL stops the WebView from loading any link on its own.
            return true;
        }
    }


    /**
     * Builds the name line, then a "*birth, +death" line followed by an empty line; when both
     * dates are empty it adds just one line break. For example, birth "1900" with no death gives
     * "Name<br>*1900<br><br>". birthDate and deathDate are read with isEmpty, so both must be
     * non-null.
     */
    private String formatPersonLink(GenealogyDao.Individual person){
        String link = "";
        link += person.getFullName() + "<br>";
        if (!person.birthDate.isEmpty() || !person.deathDate.isEmpty()){
            if (!person.birthDate.isEmpty()){
                link += ("*" + person.birthDate);
            }
            if (!person.birthDate.isEmpty() && !person.deathDate.isEmpty()){
                link += ", ";
            }
            if (!person.deathDate.isEmpty()){
                link += ("+" + person.deathDate);
            }
            link += "<br><br>";
        }
        else{
            link += "<br>";
        }
        return link;
    }



    /**
     * Only on screens not judged small: the width is converted to dp, capped at 600, reduced by a
     * 20 dp margin and converted back, and the height is set to 90% of the screen. For example,
     * 1600 px at density 2 gives 800 dp, capped to 600, then 580 dp, which is 1160 px. Small
     * screens keep the layout's own size.
     */
    private void fitWindowToScreen(){
        // Size for window
        if (!ResourceUtils.isSmallScreen()) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int dpwidth = (int) (metrics.widthPixels / metrics.density);
            if (dpwidth > 600){
                dpwidth = 600;
            }
            dpwidth -= 20;

            int desiredPxWidth = (int) (dpwidth * metrics.density);
            int desiredPxHeight = (int) (metrics.heightPixels * 0.9);

            getWindow().setLayout(desiredPxWidth, desiredPxHeight);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the window size from the new display metrics, for example after a rotation.
        fitWindowToScreen();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info);

        // Fit to screen
        fitWindowToScreen();

        // Back button
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Get params
        personId = getIntent().getIntExtra("id", 0);

        // Init components
        webView = findViewById(R.id.webview);
        // The client is set before the page loads, so links on the very first page are
        // intercepted.
        webView.setWebViewClient(new PersonInfoActivity.EngineLinkWebViewClient());

        loadPersonPage(personId);
    }

}
