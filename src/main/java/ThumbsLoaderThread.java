public final class ThumbsLoaderThread extends Thread {

  private FaceWarpJava owner;
  private PhotoBrowser task;

  public ThumbsLoaderThread(FaceWarpJava owner, PhotoBrowser task) {
    this.owner = owner;
    this.task = task;
    pending = false;
    busy = false;
  }
	public boolean pending;
	public boolean busy;

	public void run() {
		FileEntry[] entries = new FileEntry[8];

		int entryIndex;

		owner.activeLoaders++;

		owner.loadState.stopRequested = false;

		while((task != null) && (task == owner.browser)) {
			if (pending && !owner.loadState.stopRequested) {
				pending = false;
				busy = true;

				try {
					// collect up to 8 entries around the current offset, wrapping around
					int i = task.offset - 2;
					int j = task.entries.length;
					int k = Math.min(8, task.entries.length);

					for(int l = 0; l < k; l++) {
						try {
							entries[l] = task.entries[(i + j) % j];
						} catch (Throwable ignored) {
						}
						i++;
					}

					if (!pending && !owner.loadState.stopRequested) {
						entryIndex = 2;
						for(int i1 = 0; i1 < k; i1++) {
							try {
								if (entries[i1].needsThumb) {
									task.loadThumb(entries[i1]);
									if (pending == true || owner.loadState.stopRequested == true ||
											owner.loadState.paused || owner.loadState.quitting) {
										break;
									}
									task.repaintCanvas();
									if (entries[i1].icon != null) {
										sleep(50);
									}
								}
							} catch (Throwable ignored) {
							}
							yield();
							entryIndex++;
							entryIndex %= 8;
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
