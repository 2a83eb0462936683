/*
 * Reads and edits a genealogy SQLite database: individuals with their names, birth and death dates
 * and pictures, family relationships, events and notes. Rows are tied to their owner by
 * referenced_object_id plus referenced_object_type_id, where type 1 is used for individuals, 2 for
 * family relations and 3 for events. Read methods catch SQLException and fall back to an empty
 * list, 0 or null instead of throwing. getIndividual keeps each loaded Individual in a cache keyed
 * by id, and the methods that write to Multimedia remove that id from the cache so the next
 * getIndividual call reloads the image link.
 */
package com.dormerex.stammbaum;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;

import app.asset.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds no connection of its own: every query runs on the SQLiteDatabase passed to the
 * constructor.
 */
public final class GenealogyDao {
    /**
     * An inner, non-static class, so it is created through a GenealogyDao instance. Its defaults
     * of 0 and empty strings are what callers get when no row is found, for example from
     * getOtherPartner, so callers test individualId rather than null.
     */
    final public class Individual {
        public int individualId = 0;
        public String givenNames = "";
        public String surname = "";
        public int genderId = 0;
        public String birthDate = "";
        public String deathDate = "";
        public String imageLink = "";

        @NonNull
        @Override
        public String toString() {
            return String.format(Locale.US, "individual >>> ID:%d / %s / %s / gender:%d / birth:%s / death:%s / image:%s",
                    individualId, givenNames, surname, genderId, birthDate, deathDate, imageLink);
        }

        /**
         * Joins the two parts with one space, e.g. "Anna" and "Berg" give "Anna Berg"; an empty
         * surname leaves a trailing space.
         */
        public String getFullName() {
            return String.format(Locale.US, "%s %s", givenNames, surname);
        }
    }
    /**
     * actual ranks the pictures of one individual: setPrimaryPicture sets it to 1 for the chosen
     * picture and 0 for the others, and the picture queries list higher values first.
     */
    final public class PictureRef {
        public int pictureId = 0;
        public String link = "";
        public int actual = 0;

        @NonNull
        @Override
        public String toString() {
            return  String.format(Locale.US, "IDRef >>> ID:%d / link:%s / actual:%d", pictureId, link, actual);
        }
    }

    private EventTypeReader eventTypes;
    private SQLiteDatabase db;

    /**
     * Filled only by getIndividual, also for ids that matched no row. Only addPicture,
     * deletePicture and setPrimaryPicture remove entries, so other changes to names or events are
     * not seen by getIndividual for an id that is already cached.
     */
    private HashMap<Integer, Individual> individualCache;

    GenealogyDao(EventTypeReader eventTypes, SQLiteDatabase db) {
        this.eventTypes = eventTypes;
        this.db = db;
        individualCache = new HashMap<>();
    }

    /**
     * Inserts a non-primary (actual 0) 'pic' row of object type 1 for the individual, using the id
     * from nextId, i.e. the highest existing multimedia_id plus one. Returns null when insert
     * reports failure with a negative row id; otherwise returns a PictureRef whose actual stays 0.
     */
    public PictureRef addPicture(Individual one, String pathName) {
        ContentValues data = new ContentValues();
        int id = nextId("Multimedia", "multimedia_id");
        data.put("multimedia_id", id);
        data.put("referenced_object_id", one.individualId);
        data.put("referenced_object_type_id", 1);
        data.put("multimedia_link", pathName);
        data.put("format", "pic");
        data.put("actual", 0);
        data.putNull("multimedia_title");
        data.put("multimedia_dateFrom", 0);
        data.put("multimedia_dateTo", 0);
        data.put("multimedia_address", 0);
        // change_date is stored as text in the pattern shown, in the device's default time zone.
        @SuppressLint("SimpleDateFormat")
        String curDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        data.put("change_date", curDateTime);
        if (db.insert("Multimedia", null, data) < 0) {
            return null;
        }
        // Removed from the cache only after a successful insert, so the next getIndividual reloads
        // the image link.
        individualCache.remove(one.individualId);
        PictureRef ref = new PictureRef();
        ref.pictureId = id;
        ref.link = pathName;
        return ref;
    }

    /**
     * Returns the individual_from_id of every type-2 relationship pointing at the family; the list
     * is empty when there are none or the query fails.
     */
    public ArrayList<Integer> getChildIds(int familyId) {
        ArrayList<Integer> ids = new ArrayList<>();
        try {
            Cursor cursor = db.rawQuery("SELECT [Relationships].[individual_from_id] FROM [Relationships]" +
                    " WHERE [Relationships].[relationship_type_id] = 2 AND [Relationships].[relationship_to_id] = ?",
                    new String[]{String.valueOf(familyId)});
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
            cursor.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return ids;
    }

    /**
     * Returns relationship_to_id of the first type-2 row where the person is individual_from_id,
     * which is the same link getChildIds reads from the family side; 0 when no row is found or the
     * query fails.
     */
    public int getParentFamilyId(int personId) {
        int result = 0;
        try {
            Cursor cursor = db.rawQuery("SELECT [Relationships].[relationship_to_id] FROM [main].[Relationships]" +
                    " WHERE [main].[Relationships].[individual_from_id] = ? AND [main].[Relationships].[relationship_type_id] = 2",
                    new String[]{String.valueOf(personId)});
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the first type-1 relationship that has the person on either side, or 0 when there is
     * none. With several such rows the result is whichever row SQLite yields first, since the
     * query has no ORDER BY.
     */
    public int getFamilyRelationId(int personId) {
        int result = 0;
        try {
            Cursor cursor = db.rawQuery("SELECT [Relationships].[relationship_id] FROM [Relationships]" +
                    " WHERE [Relationships].[relationship_type_id] = 1 AND ([Relationships].[individual_from_id] = ? OR [Relationships].[individual_to_id] = ?)",
                    new String[]{String.valueOf(personId), String.valueOf(personId)});
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        } catch(SQLException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Attribute rows of object type 3 (events) are joined by event id; the date, desc and city
     * entries may be null.
     */
    public ArrayList<Bundle> getEventBundles(int targetType, int targetId) {
        ArrayList<Bundle> result = new ArrayList<>();
        try {
            // The attribute filter sits in ON, so attributes of other objects with the same id
            // leave the event in place with a null desc.
            Cursor cursor = db.rawQuery("SELECT [Events].[event_type_id], [Dates].[date_text], [Attributes].[attribute_value_user], [Cities].[city] FROM [Events]" +
                    " LEFT JOIN [Attributes] ON [Events].[event_id] = [Attributes].[referenced_object_id] AND [Attributes].[referenced_object_type_id] = 3" +
                    " LEFT JOIN [Dates] ON [Events].[date1_id] = [Dates].[date_id]" +
                    " LEFT JOIN [Addresses] ON [Events].[address_id] = [Addresses].[address_id]" +
                    " LEFT JOIN [Cities] ON [Addresses].[address_city_id] = [Cities].[city_id]" +
                    " WHERE [Events].[referenced_object_id] = ? AND [Events].[referenced_object_type_id] = ?",
                    new String[]{String.valueOf(targetId), String.valueOf(targetType) });
            // Each joined row becomes its own Bundle, so an event with several type-3 attributes
            // appears once per attribute.
            while (cursor.moveToNext()) {
                Bundle bundle = new Bundle();
                bundle.putInt("eventType", cursor.getInt(0));
                bundle.putString("date", cursor.getString(1));
                bundle.putString("desc", cursor.getString(2));
                bundle.putString("city", cursor.getString(3));
                result.add(bundle);
            }
            cursor.close();
        } catch(SQLException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public ArrayList<Bundle> getFamilyEventsSorted(int relationId) {
        // The event types in this array are ranked 1 to 8 by their position, e.g. 28 gets rank 2
        // and 26 gets rank 8; any other type falls back to 999 below and sorts last.
        int[] sortedEvents = { 32, 28, 30, 31, 29, 33, 27, 26 };

        SparseIntArray sortMap = new SparseIntArray();
        int n = 1;
        for (int value : sortedEvents)
            sortMap.put(value, n++);

        ArrayList<Bundle> items = new ArrayList<>();
        try {
            Cursor cursor = db.rawQuery("SELECT [Events].[event_type_id], [Dates].[date_text], [Cities].[city] FROM [Events]" +
                    " LEFT JOIN [Dates] ON [Events].[date1_id] = [Dates].[date_id]" +
                    " LEFT JOIN [Addresses] ON [Events].[address_id] = [Addresses].[address_id]" +
                    " LEFT JOIN [Cities] ON [Addresses].[address_city_id] = [Cities].[city_id]" +
                    " WHERE [Events].[referenced_object_id] = ? AND [Events].[referenced_object_type_id] = 2",
                    new String[]{ String.valueOf(relationId) });
            while (cursor.moveToNext()) {
                int eventId = cursor.getInt(0);
                Bundle bundle = new Bundle();
                bundle.putInt("sort", sortMap.get(eventId, 999));
                bundle.putInt("event_type_id", eventId);
                bundle.putString("event_title", eventTypes.getEventType(eventId));
                String dateText = cursor.getString(1);
                // A null date from the LEFT JOIN becomes a fixed placeholder text and a null city
                // becomes an empty string, so date_text and city are never null in the bundle.
                if (dateText == null) {
                    dateText = "unbekannt";
                }
                bundle.putString("date_text", dateText);
                String city = cursor.getString(2);
                if (city == null) {
                    city = "";
                }
                bundle.putString("city", city);
                items.add(bundle);
            }
            cursor.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        // Collections.sort is stable, so events of equal rank, such as several unlisted types at
        // 999, keep the order the query returned them in.
        Collections.sort(items, new Comparator<Bundle>() {
            @Override
            public int compare(Bundle bundle1, Bundle bundle2) {
                int v1 = bundle1.getInt("sort");
                int v2 = bundle2.getInt("sort");
                return Integer.compare(v1, v2);
            }
        });

        return items;
    }

    /**
     * Served from the cache when present; otherwise three queries fill a new Individual, which is
     * cached even if nothing was found. Callers receive the cached object itself, so changing its
     * fields changes what later calls return.
     */
    public Individual getIndividual(int individualId) {
        Individual one = individualCache.get(individualId);
        if (one != null) {
            return one;
        }
        one = new Individual();
        try {
            // The INNER JOIN drops individuals that have no name row; individualId, names and
            // gender then keep their defaults. When a person has several names, the one with the
            // lowest name_type_id is used.
            Cursor cursor = db.rawQuery("SELECT [Individual_Names].[given_names], [Individual_Names].[surname], [Individuals].[gender_id] FROM [Individuals]" +
                            " INNER JOIN [Individual_Names] ON [Individual_Names].[individual_id] = [Individuals].[individual_id]" +
                            " WHERE [Individual_Names].[individual_id] = ? ORDER BY [Individual_Names].[name_type_id] ASC LIMIT 1",
                    new String[]{String.valueOf(individualId)});
            if (cursor.moveToFirst()) {
                one.individualId = individualId;
                if (!cursor.isNull(0))
                    one.givenNames = cursor.getString(0);
                if (!cursor.isNull(1))
                    one.surname = cursor.getString(1);
                one.genderId = cursor.getInt(2);
            }
            cursor.close();

            // Only events that have a matching Dates row are read; if several birth or death rows
            // exist, the last one read wins.
            cursor = db.rawQuery("SELECT [Events].[event_type_id], [Dates].[date_text] FROM [Events]" +
                    " INNER JOIN [Dates] ON [Events].[date1_id] = [Dates].[date_id]" +
                    " WHERE [Events].[referenced_object_id] = ? AND [Events].[referenced_object_type_id] = 1" +
                    " AND [Events].[event_type_id] IN (2, 13)",
                    new String[]{ String.valueOf(individualId) });
            while (cursor.moveToNext()) {
                // 2 = BIRTH, 13 = DEATH
                if (cursor.getInt(0) == 2)
                    one.birthDate = cursor.getString(1);
                if (cursor.getInt(0) == 13)
                    one.deathDate = cursor.getString(1);
            }
            cursor.close();

            // Uses the same ordering as getPictures, so the first row is the picture with the
            // highest actual value.
            cursor = db.rawQuery("SELECT [Multimedia].[multimedia_link] FROM [Multimedia]" +
                            " WHERE [Multimedia].[referenced_object_id] = ? AND [Multimedia].[referenced_object_type_id] = 1" +
                            " AND [Multimedia].[format] = 'pic' ORDER BY [Multimedia].[actual] DESC",
                    new String[]{ String.valueOf(individualId) });
            if (cursor.moveToFirst()) {
                // The link keeps its case, since it names a file in the family folder.
                one.imageLink = cursor.getString(0);
            }
            cursor.close();
        } catch(SQLException ex) {
            ex.printStackTrace();
        }
        individualCache.put(individualId, one);
        return one;
    }

    public ArrayList<Bundle> getIndividualEvents(int individualId) {
        // Events owned by an individual, object type 1.
        return getEventBundles(1, individualId);
    }

    /**
     * Lists the individual's pictures with the highest actual value first.
     */
    public ArrayList<PictureRef> getPictures(int individualId) {
        ArrayList<PictureRef> result = new ArrayList<>();
        try {
            Cursor cursor = db.rawQuery("SELECT [Multimedia].[multimedia_id], [Multimedia].[multimedia_link], [Multimedia].[actual] FROM [Multimedia]" +
                            " WHERE [Multimedia].[referenced_object_id] = ? AND [Multimedia].[referenced_object_type_id] = 1" +
                            " AND [Multimedia].[format] = 'pic' ORDER BY [Multimedia].[actual] DESC",
                    new String[]{ String.valueOf(individualId) });
            while (cursor.moveToNext()) {
                PictureRef ref = new PictureRef();
                ref.pictureId = cursor.getInt(0);
                ref.link = cursor.getString(1);
                ref.actual = cursor.getInt(2);
                result.add(ref);
            }
            cursor.close();
        } catch(SQLException ex) {
            ex.printStackTrace();
        }
        // If the first picture has actual 0 or less, it is marked 1 in the returned list only; the
        // table is not updated. E.g. rows with actual 0 and 0 come back as 1 and 0.
        if (result.size() > 0) {
            PictureRef ref = result.get(0);
            if (ref.actual <= 0)
                ref.actual = 1;
        }
        DebugLog.debug("### Data ###", "individual " + individualId + " pictures: " + result.toString());
        return result;
    }

    /**
     * Returns the first matching note, or null when there is none or the query fails.
     */
    public String getNote(int targetType, int targetId) {
        String result = null;
        try {
            Cursor cursor = db.rawQuery("SELECT [note] FROM [Notes] WHERE [referenced_object_id] = ? AND [referenced_object_type_id] = ?",
                    new String[]{ String.valueOf(targetId), String.valueOf(targetType) });
            if (cursor.moveToNext()) {
                result = cursor.getString(0);
            }
            cursor.close();
        } catch(SQLException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public ArrayList<Bundle> getFamilyEvents(int relationId) {
        // Type 2 marks family relations, the same type getFamilyEventsSorted queries.
        return getEventBundles(2, relationId);
    }

    /**
     * Returns the highest value plus one, e.g. 41 gives 42, and 0 for an empty table or a failed
     * query. tableName and fieldName go into the SQL text as given, so they must be plain table
     * and column names. The id is only taken once a row with it is inserted, so two calls without
     * an insert in between return the same value.
     */
    public int nextId(String tableName, String fieldName) {
        int nextId = 0;
        String sql = "SELECT " + fieldName + " FROM " + tableName + " ORDER BY " + fieldName + " DESC LIMIT 1";
        try {
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                nextId = cursor.getInt(0);
                nextId += 1;
            }
            cursor.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return nextId;
    }

    /**
     * Deletes by owner id and picture id, then removes the individual from the cache so its image
     * link is reloaded.
     */
    public void deletePicture(int individualId, int multimediaId) {
        db.delete("Multimedia", "referenced_object_id=? AND multimedia_id=?",
                new String[]{ String.valueOf(individualId), String.valueOf(multimediaId) });
        individualCache.remove(individualId);
    }

    /**
     * First clears actual on all of the individual's type-1 rows, then sets it to 1 on the chosen
     * picture; a multimediaId of 0 or less only clears them.
     */
    public void setPrimaryPicture(int individualId, int multimediaId) {
        ContentValues data = new ContentValues();
        data.put("actual", 0);
        db.update("Multimedia", data, "referenced_object_id=? AND referenced_object_type_id=1", new String[]{ String.valueOf(individualId) });
        if (multimediaId > 0) {
            data.put("actual", 1);
            db.update("Multimedia", data, "referenced_object_id=? AND multimedia_id=?", new String[]{String.valueOf(individualId), String.valueOf(multimediaId)});
        }
        individualCache.remove(individualId);
    }

    /**
     * Returns individual_from_id then individual_to_id of the type-1 relationship, or an empty
     * list when it is missing or the query fails.
     */
    public ArrayList<Integer> getRelationMembers(int relationId) {
        ArrayList<Integer> result = new ArrayList<>();
        try {
            Cursor cursor = db.rawQuery("SELECT [Relationships].[individual_from_id], [Relationships].[individual_to_id] FROM [Relationships]" +
                    " WHERE [Relationships].[relationship_type_id] = 1 AND [Relationships].[relationship_id] = ?",
                    new String[]{String.valueOf(relationId)});
            if (cursor.moveToFirst()) {
                result.add(cursor.getInt(0));
                result.add(cursor.getInt(1));
            }
            cursor.close();
        } catch(SQLException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the member whose id differs from individualId. If both differ, the second one wins
     * since it is checked last; if both equal it, or the relation has fewer than two members, an
     * empty Individual with id 0 is returned.
     */
    public Individual getOtherPartner(int relationId, int individualId) {
        Individual result = new Individual();
        ArrayList<Integer> partnerIds = getRelationMembers(relationId);
        if (partnerIds.size() < 2) {
            return result;
        }
        // The Integer from the list is unboxed for the comparison with the int, so ids compare by
        // value.
        if (partnerIds.get(0) != individualId) {
            result = getIndividual(partnerIds.get(0));
        }
        if (partnerIds.get(1) != individualId) {
            result = getIndividual(partnerIds.get(1));
        }
        return result;
    }

    /**
     * Returns the two Individuals in from/to order, or an empty list when the relation is not
     * found.
     */
    public ArrayList<Individual> getCouple(int relationId) {
        ArrayList<Individual> parents = new ArrayList<>();
        ArrayList<Integer> partnerIds = getRelationMembers(relationId);
        if (partnerIds.size() < 2) {
            return parents;
        }
        parents.add(getIndividual(partnerIds.get(0)));
        parents.add(getIndividual(partnerIds.get(1)));
        return parents;
    }
}
