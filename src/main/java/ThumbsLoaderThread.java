/**
 * Background loop that loads thumbnails for a browser for as long as that browser stays the
 * owner's current one. On start it raises owner.activeLoaders and clears the stop flag, and on
 * exit it clears that flag again and lowers the count. Setting pending asks for a pass: busy is
 * set, up to eight entries starting two before browser.offset are gathered with wraparound, and
 * each that needs a thumbnail is loaded and repainted. A new request, stop, pause or quit ends a
 * pass early. Between passes the thread polls every 50 ms and leaves on pause or quit.
 */
public final class ThumbsLoaderThread extends Thread {

  private FaceWarpJava owner;
  private PhotoBrowser browser;

  public ThumbsLoaderThread(FaceWarpJava owner, PhotoBrowser browser) {
    this.owner = owner;
    this.browser = browser;
    pending = false;
    busy = false;
  }
	public boolean pending;
	public boolean busy;

	public void run() {
		FileEntry[] entries = new FileEntry[8];

		owner.activeLoaders++;

		owner.loadState.stopRequested = false;

		while((browser != null) && (browser == owner.browser)) {
			if (pending && !owner.loadState.stopRequested) {
				pending = false;
				busy = true;

				try {
					// collect up to 8 entries around the current offset, wrapping around
					int index = browser.offset - 2;
					int length = browser.entries.length;
					int count = Math.min(8, browser.entries.length);

					for(int n = 0; n < count; n++) {
						try {
							entries[n] = browser.entries[(index + length) % length];
						} catch (Throwable ignored) {
						}
						index++;
					}

					if (!pending && !owner.loadState.stopRequested) {
						for(int n = 0; n < count; n++) {
							try {
								if (entries[n].needsThumb) {
									browser.loadThumb(entries[n]);
									if (pending || owner.loadState.stopRequested ||
											owner.loadState.paused || owner.loadState.quitting) {
										break;
									}
									browser.repaintCanvas();
									if (entries[n].icon != null) {
										sleep(50);
									}
								}
							} catch (Throwable ignored) {
							}
							yield();
						}
					} else {
						continue;
					}
				} catch (Throwable t) {
					owner.log("ThumbsLoader " + t);
				}
			}

			busy = false;
			owner.loadState.stopRequested = false;
			if (owner.loadState.paused || owner.loadState.quitting) {
				break;
			}

			try {
				sleep(50);
			} catch (InterruptedException ignored) {
			}
		}

		owner.loadState.stopRequested = false;
		owner.activeLoaders--;
	}


}
