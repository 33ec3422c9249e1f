/*
 * Declares a public final class with no fields or methods.
 */
package com.velralio.app.data;

public final class AppConstants {
}
