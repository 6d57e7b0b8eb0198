/*
 * Concrete application class that inherits analytics, activity tracking, crash handling and
 * singleton access.
 */
package io.sff.application;

public class BaseApplication
extends GoogleAnalyticsTrackedApplication{ }
