/*
 * Stores coloring books and their pages in a local SQLite database that is opened once through a
 * double-checked singleton. The column-name constants are shared by the queries, the ContentValues
 * and the schema in OpenHelper. Books are matched by the server id in _sid when upserting, but by
 * the local _id for state and star updates. Pages are matched by their remote image path for
 * upserts and removal, and by local _id for single lookup. On first creation, and after every
 * version upgrade (which drops both tables), rows are seeded from SQL statements in a bundled
 * asset.
 */
package com.rallato.coloring;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.rallato.coloring.model.Book;
import com.rallato.coloring.model.Page;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class DbHelper {
    public static final String PAGE_COUNT = "_page_count";

    public static final String WORKING_COUNT = "_working_count";

    public static final String LOCAL_ICON = "_local_icon";

    public static final String IS_STARRED = "_is_starred";

    public static final String DOWNLOAD_COUNT = "_dl_count";

    public static final String ICON = "_icon";

    public static final String DESC = "_desc";

    public static final String NAME = "_name";

    public static final String TABLE_BOOK = "book";

    public static final String TABLE_PAGE = "page";

    public static final String BOOK_ID = "_book_id";

    public static final String IMAGE = "_image";

    public static final String LOCAL_IMAGE = "_local_image";

    public static final String SAVE_IMAGE = "_save_image";

    public static final String THUMBNAIL = "_thumbnail";

    public static final String SID = "_sid";

    public static final String STATE = "_state";

    public static int TRUE = 0;

    public static int FALSE = 1;

    private static final String DATABASE_FILE = "coloring.db";

    /**
     * Raising this runs onUpgrade, which discards every stored book and page.
     */
    private static int DATABASE_VERSION = 3;

    private static DbHelper mDbHelper = null;

    private SQLiteDatabase mDb = null;

    private Context mContext = null;

    /**
     * mContext must be set before the helper opens the database, because onCreate reads the seed
     * asset through it.
     */
    private DbHelper(Context context) {
        mContext = context;
        OpenHelper helper = new OpenHelper(mContext);
        mDb = helper.getWritableDatabase();
    }

    public static DbHelper getInstance(Context context) {
        if (mDbHelper == null) {
            synchronized (DbHelper.class) {
                if (mDbHelper == null) {
                    mDbHelper = new DbHelper(context);
                }
            }
        }
        return mDbHelper;
    }

    /**
     * The selection is appended as a raw WHERE clause while its values are bound from
     * selectionArgs. An empty selection returns every book, ordered by name ignoring case.
     */
    public ArrayList<Book> queryBooks(final String selection, final String... selectionArgs) {
        String query = "select _id, _name, _desc, _icon, _dl_count, _local_icon," + "_page_count, _working_count, _is_starred, _sid, _state " + " from " + TABLE_BOOK;
        if (!TextUtils.isEmpty(selection)) {
            query += " WHERE " + selection;
        }
        query += " ORDER BY (_name) COLLATE NOCASE ";

        Cursor c = mDb.rawQuery(query, selectionArgs);
        final ArrayList<Book> books = new ArrayList<Book>();
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        books.add(createBook(c));
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
        c.close();

        return books;
    }

    /**
     * Looks up a book by server id and returns the first match or null.
     */
    public Book queryBook(final String sid) {
        String query = "select _id, _name, _desc, _icon, _dl_count, _local_icon," + "_page_count, _working_count, _is_starred, _sid, _state " + " from " + TABLE_BOOK;
        {
            query += " WHERE " + SID + " = ? ";
        }

        Cursor c = mDb.rawQuery(query, new String[] {
            sid
        });
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return createBook(c);
                }
            } finally {
                c.close();
            }
        }
        c.close();

        return null;
    }

    /**
     * Reads by position, so it depends on the select order in queryBooks and queryBook: index 0 is
     * _id, 9 is _sid and 10 is _state.
     */
    private Book createBook(Cursor c) {
        Book b = new Book();
        b.setId(c.getString(0));
        b.setName(c.getString(1));
        b.setDesc(c.getString(2));
        b.setIconPath(c.getString(3));
        b.setDownloadCount(c.getInt(4));
        b.setLocalIcon(c.getString(5));
        b.setPageCount(c.getInt(6));
        b.setWorkPage(c.getInt(7));
        b.setStarred(c.getInt(8));
        b.setSid(c.getString(9));
        b.setState(c.getInt(10));
        return b;
    }

    /**
     * Updates every row whose _sid matches, otherwise inserts. The result is the updated-row count
     * in the first case and the new row id (or -1) in the second.
     */
    public long insertOrUpdateBook(Book b) {
        ContentValues v = new ContentValues();
        v.put(NAME, b.getName());
        v.put(DESC, b.getDesc());
        v.put(ICON, b.getIconPath());
        v.put(DOWNLOAD_COUNT, b.getDownloadCount());
        v.put(LOCAL_ICON, b.getLocalIcon());
        v.put(PAGE_COUNT, b.getPageCount());
        v.put(WORKING_COUNT, b.getWorkPage());
        v.put(SID, b.getSid());
        v.put(STATE, b.getState());
        v.put(IS_STARRED, b.getStarred());

        if (isExistBook(b)) {
            return mDb.update(TABLE_BOOK, v, "_sid= ? ", new String[] {
                b.getSid()
            });
        }
        return mDb.insert(TABLE_BOOK, null, v);
    }

    /**
     * Keyed by local _id, like updateBookStar, not by the _sid used for upserts.
     */
    public void updateBookState(String id, int state) {
        ContentValues v = new ContentValues();
        v.put(STATE, state);
        mDb.update(TABLE_BOOK, v, "_id= ? ", new String[] {
            id
        });
    }

    public void updateBookStar(String id, int star) {
        ContentValues v = new ContentValues();
        v.put(IS_STARRED, star);
        mDb.update(TABLE_BOOK, v, "_id= ? ", new String[] {
            id
        });
    }

    private boolean isExistBook(final Book book) {
        String query = "select _id from " + TABLE_BOOK + " where " + SID + " = ?";
        Cursor c = mDb.rawQuery(query, new String[] {
            book.getSid()
        });

        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }

    }

    /**
     * Deletes every book row with exactly this name; pages are not touched.
     */
    public void removeBook(String name) {
        mDb.delete(TABLE_BOOK, NAME + " = ?", new String[] {
            name
        });
    }

    /**
     * Same raw-selection contract as queryBooks; ordering by the autoincrement _id returns pages
     * in insertion order.
     */
    public ArrayList<Page> queryPages(final String selection, final String[] selectionArgs) {
        String query = "select _id, _book_id, _image, _local_image, _save_image, _sid " + " from " + TABLE_PAGE;
        if (!TextUtils.isEmpty(selection)) {
            query += " WHERE " + selection;
        }
        query += " ORDER BY (_id) COLLATE NOCASE ";

        Cursor c = mDb.rawQuery(query, selectionArgs);
        final ArrayList<Page> pages = new ArrayList<Page>();
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        pages.add(createPage(c));
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
        c.close();

        return pages;
    }

    /**
     * Looks up by local _id, unlike the image-path matching used for upserts.
     */
    public Page queryPage(final String id) {
        String query = "select _id, _book_id, _image, _local_image, _save_image, _sid " + " from " + TABLE_PAGE;
        {
            query += " WHERE _id = ? ";
        }

        Cursor c = mDb.rawQuery(query, new String[] {
            id
        });
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return createPage(c);
                }
            } finally {
                c.close();
            }
        }
        c.close();

        return null;
    }

    /**
     * Indexes follow the select list in queryPages and queryPage.
     */
    private Page createPage(Cursor c) {
        Page p = new Page();
        p.setId(c.getString(0));
        p.setBookId(c.getString(1));
        p.setImagePath(c.getString(2));
        p.setLocalImage(c.getString(3));
        p.setSavedImage(c.getString(4));
        p.setSid(c.getString(5));

        return p;
    }

    /**
     * Upsert keyed by the remote image path, so pages with the same image share one row. Returns
     * the updated-row count or the new row id.
     */
    public long insertOrUpdatePage(Page page) {
        ContentValues v = new ContentValues();
        v.put(BOOK_ID, page.getBookId());
        v.put(SID, page.getSid());
        v.put(IMAGE, page.getImagePath());
        v.put(LOCAL_IMAGE, page.getLocalImage());
        v.put(SAVE_IMAGE, page.getSavedImage());

        if (isExistPage(page)) {
            return mDb.update(TABLE_PAGE, v, "_image = ? ", new String[] {
                page.getImagePath()
            });
        }
        return mDb.insert(TABLE_PAGE, null, v);
    }

    private boolean isExistPage(final Page page) {
        String query = "select _id from " + TABLE_PAGE + " where " + IMAGE + " = ?";
        Cursor c = mDb.rawQuery(query, new String[] {
            page.getImagePath()
        });

        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }

    }

    public void removePage(String image) {
        mDb.delete(TABLE_PAGE, "_image = ?", new String[] {
            image
        });
    }

    private class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_FILE, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Both tables use an autoincrement _id as the local key, and _sid holds the server's
            // id as text.
            String query = "create table IF NOT EXISTS "
                    + " book(_id integer primary key autoincrement, _sid text, _name text , _desc text, _icon text, _dl_count integer, _local_icon text, _page_count integer, _working_count integer, _state integer, _is_starred integer );";
            db.execSQL(query);

            query = "create table IF NOT EXISTS "
                    + " page(_id integer primary key autoincrement, _sid text, _book_id text , _image text, _local_image text, _save_image text ); ";
            db.execSQL(query);

            // Uses the db passed in, because mDb is assigned only after getWritableDatabase()
            // returns.
            createPreloadBook(db);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Ignores oldVersion, so any upgrade loses all stored rows, including local image
            // paths and star flags, before reseeding.
            db.execSQL("drop table if EXISTS book");
            db.execSQL("drop table if EXISTS page");
            onCreate(db);

        }
    }

    /**
     * Runs each non-empty asset line as one SQL statement inside a transaction. If reading fails,
     * the transaction ends without being marked successful, so no seeded rows are kept. An SQL
     * error propagates after the rollback.
     */
    public void createPreloadBook(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            AssetManager am = mContext.getAssets();
            InputStream is = am.open("import.dat");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            try {
                String line = null;
                while ((line = br.readLine()) != null) {
                    if (!TextUtils.isEmpty(line)) {
                        db.execSQL(line);
                    }
                }
            } finally {
                br.close();
            }
            db.setTransactionSuccessful();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

}
