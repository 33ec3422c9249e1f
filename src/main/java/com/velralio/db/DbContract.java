/*
 * Builds the content URIs that callers pass to CustomContentProvider. Each nested class appends
 * one path segment to the shared authority URI, and that segment must equal a path registered in
 * the provider's UriMatcher or the call matches no table. FilePending and Category point at tables
 * named pending and categories. Implementing BaseColumns gives each class _ID, the name of the _id
 * key column every table declares.
 */
package com.velralio.db;

import android.net.Uri;
import android.provider.BaseColumns;

public final class DbContract {

	public static final Uri CONTENT_URI = Uri.parse("content://com.velralio");

	public static final class ActionPending implements BaseColumns {
		public static final Uri CONTENT_URI = DbContract.CONTENT_URI.buildUpon().appendPath("action_pending").build();
	}

	public static final class FilePending implements BaseColumns {
		public static final Uri CONTENT_URI = DbContract.CONTENT_URI.buildUpon().appendPath("file_pending").build();
	}

	public static final class ClipAccess implements BaseColumns {
		public static final Uri CONTENT_URI = DbContract.CONTENT_URI.buildUpon().appendPath("clip_access").build();
	}

	public static final class Category implements BaseColumns {
		public static final Uri CONTENT_URI = DbContract.CONTENT_URI.buildUpon().appendPath("category").build();
	}

	public static final class Film implements BaseColumns {
		public static final Uri CONTENT_URI = DbContract.CONTENT_URI.buildUpon().appendPath("film").build();
	}

	public static final class Clip implements BaseColumns {
		public static final Uri CONTENT_URI = DbContract.CONTENT_URI.buildUpon().appendPath("clip").build();
	}

	public static final class Conversation implements BaseColumns {
		public static final Uri CONTENT_URI = DbContract.CONTENT_URI.buildUpon().appendPath("conversation").build();
	}

	public static final class Contact implements BaseColumns {
		public static final Uri CONTENT_URI = DbContract.CONTENT_URI.buildUpon().appendPath("contact").build();
	}
}
