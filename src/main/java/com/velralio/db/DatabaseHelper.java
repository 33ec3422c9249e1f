/*
 * Creates and versions the app's SQLite file. SQLiteOpenHelper calls onCreate for a new database
 * and onUpgrade when the stored version is below the one passed here, and both paths end in
 * createTables, which builds the eight tables that CustomContentProvider reads and writes.
 * recreateTables is public and static, so code holding an open database can drop and rebuild the
 * whole schema without going through the helper's version check.
 */
package com.velralio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {
	public DatabaseHelper(Context context) {
		// The version 18 is the number onUpgrade is measured against; raising it is what makes
		// existing installs rebuild their tables on the next open.
		super(context, "vQuick.db", null, 18);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	// Upgrades discard all stored data and rebuild the schema
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		recreateTables(db);
	}

	/**
	 * Uses plain CREATE TABLE without IF NOT EXISTS, so it fails on any table that already exists;
	 * it must only run on an empty database or right after dropTables, which is why recreateTables
	 * drops first.
	 */
	private static void createTables(SQLiteDatabase db) {
		// contact_id is nullable and not unique, yet the provider's bulkInsert matches contacts on
		// it to decide between update and insert.
		db.execSQL("CREATE TABLE contact" +
			"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"contact_id INTEGER NULL," +
			"local_id INTEGER NULL," +
			"display_name TEXT NOT NULL," +
			"user_name TEXT NOT NULL," +
			"is_friend INTEGER DEFAULT 0," +
			"reg_date INTEGER NULL," +
			"avatar INTEGER NULL," +
			"phone TEXT NULL," +
			"unread_messages INTEGER DEFAULT 0," +
			"is_blocked INTEGER DEFAULT 0," +
			"last_message TEXT NULL," +
			"last_message_date INTEGER NULL," +
			"avatar_path TEXT NULL);");

		db.execSQL("CREATE TABLE conversation" +
			"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"received_from INTEGER NOT NULL," +
			"send_to INTEGER NOT NULL," +
			"type TEXT NOT NULL," +
			"auto_delete INTEGER DEFAULT 0," +
			"message TEXT NULL," +
			"temp_message TEXT NULL," +
			"message_id TEXT NULL," +
			"thumb_path TEXT NULL," +
			"media_path TEXT NULL," +
			"media_is_processed INTEGER DEFAULT 0," +
			"self INTEGER NOT NULL," +
			"seen INTEGER DEFAULT -1," +
			"mark INTEGER DEFAULT 0," +
			"acknowledge INTEGER DEFAULT 0," +
			"sent_failed INTEGER DEFAULT 0," +
			"date TEXT NULL," +
			"request_message TEXT NULL" +
			");");

		// clip_id is the column the provider's maximum-id query reads; MAX skips rows where it is
		// NULL.
		db.execSQL("CREATE TABLE clip" +
			"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"clip_id INTEGER NULL," +
			"local_id INTEGER NULL," +
			"clip_type TEXT NULL," +
			"user_id INTEGER NOT NULL," +
			"username TEXT NULL," +
			"duration INTEGER DEFAULT 0," +
			"size INTEGER DEFAULT 0," +
			"views INTEGER DEFAULT 0," +
			"auto_delete INTEGER DEFAULT 0," +
			"is_viewed INTEGER DEFAULT 0," +
			"created_date INTEGER DEFAULT 0," +
			"media_path TEXT NULL," +
			"media_thumb TEXT," +
			"send_to_ids TEXT," +
			"is_edited INTEGER DEFAULT 0," +
			"clip_dependence INTEGER NULL);");

		db.execSQL("CREATE TABLE film" +
			"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"film_id INTEGER DEFAULT 0," +
			"local_id INTEGER NULL," +
			"user_id INTEGER NOT NULL," +
			"start_clip_id INTEGER NULL," +
			"start_end_id INTEGER NULL," +
			"name TEXT NULL," +
			"username TEXT NULL," +
			"thumbnail TEXT NULL," +
			"avatar TEXT NULL," +
			"accessType TEXT DEFAULT AUTHOR," +
			"duration INTEGER DEFAULT 0," +
			"views INTEGER DEFAULT 0," +
			"visibility INTEGER DEFAULT 1," +
			"recent_count INTEGER DEFAULT 0," +
			"type TEXT NULL," +
			"competition_id INTEGER DEFAULT 0," +
			"category TEXT NULL," +
			"competition_date INTEGER DEFAULT 0," +
			"add_date INTEGER DEFAULT 0," +
			"votes INTEGER DEFAULT 0," +
			"voted INTEGER DEFAULT 0," +
			"following_user INTEGER DEFAULT 0);");

		// Reached through the provider path "category", not a path of the same name.
		db.execSQL("CREATE TABLE categories" +
			"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"category_id INTEGER DEFAULT 0," +
			"category_name TEXT NULL);");

		// Reached through the provider path "file_pending".
		db.execSQL("CREATE TABLE pending" +
			"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"base_id INTEGER NOT NULL," +
			"class_name TEXT NOT NULL," +
			"method_type INTEGER NOT NULL" +
			");");

		db.execSQL("CREATE TABLE clip_access" +
			"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"film_id INTEGER NULL," +
			"message_id TEXT NULL," +
			"clip_id INTEGER NOT NULL" +
			");");

		db.execSQL("CREATE TABLE action_pending" +
			"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"action_content INTEGER NOT NULL," +
			"class_name TEXT NOT NULL," +
			"action_type INTEGER NOT NULL" +
			");");
	}

	/**
	 * IF EXISTS lets this run on a database where some or none of the tables were created, so
	 * recreateTables works whatever state it finds.
	 */
	private static void dropTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS contact");
		db.execSQL("DROP TABLE IF EXISTS conversation");
		db.execSQL("DROP TABLE IF EXISTS clip");
		db.execSQL("DROP TABLE IF EXISTS film");
		db.execSQL("DROP TABLE IF EXISTS categories");
		db.execSQL("DROP TABLE IF EXISTS pending");
		db.execSQL("DROP TABLE IF EXISTS clip_access");
		db.execSQL("DROP TABLE IF EXISTS action_pending");
	}

	public static void recreateTables(SQLiteDatabase db) {
		dropTables(db);
		createTables(db);
	}
}
