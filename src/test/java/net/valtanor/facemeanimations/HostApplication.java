/*
 * Starts the StubServer and sets the app's URL properties through HostSupport.server() before
 * MApplication.onCreate runs. Anything the application reads while it is created therefore already
 * points at the local server.
 */
package net.valtanor.facemeanimations;

/**
 * The app as tests and the start run it: the stand-in server is up and the settings point at it
 * before any of the app's classes read them.
 */
public class HostApplication extends MApplication {
	@Override
	public void onCreate() {
		HostSupport.server();
		super.onCreate();
	}
}
