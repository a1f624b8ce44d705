/*
 * Wraps an Android FileObserver on /system that prints create, delete, access, modify and open
 * events. startObserver builds a new watcher on each call. stopObserver reads that field, so
 * startObserver must have run first.
 */
package com.obvitix.updater.check;

import android.os.FileObserver;

public class SystemFileObserver {
	
	SystemDirObserver observer;
	public void startObserver(){
		observer = new SystemDirObserver("/system");
		observer.startWatching();
	}
	
	public void stopObserver(){
		observer.stopWatching();
	}
	
	static class SystemDirObserver extends FileObserver{

		public SystemDirObserver(String path, int mask) {
			super(path, mask);
		}

		public SystemDirObserver(String path) {
			super(path);
		}

		@Override
		public void onEvent(int event, String path) {
			 // Masking keeps only the event-type bits, so flag bits outside ALL_EVENTS do not
			 // block a match. Two types arriving together match no case and fall to default.
			 int masked = event & FileObserver.ALL_EVENTS; 
				switch (masked) {
				case CREATE:
						System.out.println("event: create, path: " + path);
					break;
				case DELETE:
						System.out.println("event: delete, path: " + path);
					break;
				case ACCESS:
						System.out.println("event: access, path: " + path);
					break;
				case MODIFY:
						System.out.println("event: modify, path: " + path);
					break;
				case OPEN:
						System.out.println("event: open, path: " + path);
					break;
				default:
					break;
				}
		}
		
	}
}
