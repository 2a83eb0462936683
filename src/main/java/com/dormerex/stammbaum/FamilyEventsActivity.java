/*
 * Shows one family's husband and wife in a header and the family's events in a list. The FamilyID
 * intent extra selects the family, and App.familyRepository supplies both the couple and the event
 * bundles, so a family must already be open. EventAdapter renders each bundle on two lines. On
 * screens that are not small, the window is resized to a dialog-like size at creation and on
 * configuration changes.
 */
package com.dormerex.stammbaum;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.asset.ResourceUtils;

import java.util.ArrayList;

public class FamilyEventsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	private int familyId;
	private ArrayList<Bundle> events;
	private TextView headerView;
	private ListView listView;
	private EventAdapter eventAdapter;
	/**
	 * Uses a single row type and reuses convertView, so each call must overwrite both text views.
	 */
	private class EventAdapter extends ArrayAdapter<Bundle> {
		private LayoutInflater inflater;
		public EventAdapter(Context context, ArrayList<Bundle> events) {
			super(context, 0, events);
			inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		@Override
		public int getItemViewType(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listview_family_event, parent, false);
			}
			Bundle item = getItem(position);
			TextView tvLine1 = convertView.findViewById(R.id.tvLine1);
			TextView tvLine2 = convertView.findViewById(R.id.tvLine2);
			tvLine1.setText(item.getString("event_title"));
			String part1 = item.getString("date_text");
			String part2 = item.getString("city");
			// Each bundle needs event_title, date_text and city. Date and city are joined by a
			// newline only when both are non-empty: "1901" and "Berlin" give "1901\nBerlin", and
			// an empty date gives just "Berlin".
			String txt2 = (!part1.isEmpty() && !part2.isEmpty()) ? part1 + "\n" : part1;
			tvLine2.setText(txt2 + part2);
			return convertView;

		}
	}
	private void applyDialogSize() {
		if (!ResourceUtils.isSmallScreen()) {
			DisplayMetrics metrics = new DisplayMetrics();
			Display display = getWindowManager().getDefaultDisplay();
			display.getMetrics(metrics);
			// Width is handled in dp: capped at 400, reduced by 20 and converted back to pixels,
			// while height is 75% of the screen. At 600 dp and density 2 the width becomes 380 dp,
			// or 760 px.
			int currWidth = (int)(metrics.widthPixels / metrics.density);
			int maxWidth = 400;
			if (currWidth > maxWidth) {
				currWidth = maxWidth;
			}
			currWidth -= 20;
			getWindow().setLayout((int)(currWidth * metrics.density), (int)(metrics.heightPixels * 0.75));
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyDialogSize();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family_events);
		applyDialogSize();
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Defaults to 0 when the extra is missing.
		familyId = getIntent().getIntExtra("FamilyID", 0);

		headerView = findViewById(R.id.tvHead);
		listView = findViewById(R.id.list);

		// Index 0 is shown as husband and 1 as wife, so getCouple must return at least two
		// entries.
		ArrayList<GenealogyDao.Individual> couple = App.familyRepository.getCouple(familyId);
		String header = String.format("%s:\n%s\n\n%s:\n%s",
				getString(R.string.family_events_husband),
				couple.get(0).getFullName(),
				getString(R.string.family_events_wife),
				couple.get(1).getFullName());
		headerView.setText(header);

		events = App.familyRepository.getFamilyEventsSorted(familyId);

		eventAdapter = new EventAdapter(this, events);
		listView.setAdapter(eventAdapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}
}
