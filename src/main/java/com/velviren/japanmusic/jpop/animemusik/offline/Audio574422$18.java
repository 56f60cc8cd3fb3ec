package com.velviren.japanmusic.jpop.animemusik.offline;

final class Audio574422$18 implements Runnable {
    final Audio574422 activity;
    final AudioItem item;

    Audio574422$18(final Audio574422 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void run() {
        // Remove loading dialog
        activity.removeDialog(3);

        Audio574422.access$4500(activity);
        Audio574422.access$4700(activity);

        // Same fields as the null-info case in Audio574422$17. Here access$4700 is called before
        // the fields are assigned rather than after.
        activity.title = item.title;
        activity.artist = "";
        activity.album = "";
        activity.genre = "";
        activity.comment = "";
        activity.url = item.url;

        Audio574422.access$4300(activity);

        activity.infoLoaded = true;
        activity.showDialog(2);
    }
}
