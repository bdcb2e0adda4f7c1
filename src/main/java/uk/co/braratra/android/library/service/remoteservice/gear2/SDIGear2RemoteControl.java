/*
 * Connects the app's player model to a watch. Construction binds to the accessory service, and the
 * connection callbacks set or clear the service reference. Incoming messages arrive through
 * onMessageReceived, which also stores the service that delivered them. State requests are
 * answered by reading the application's player model and sending a message, and commands go to the
 * player service launcher. Album images are downloaded to a cache file before they are handed to
 * the service.
 */
package uk.co.braratra.android.library.service.remoteservice.gear2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.remoteservice.SDIRemoteControl;
import uk.co.braratra.android.library.service.remoteservice.SDIRemoteControlService;
import uk.co.braratra.android.library.service.remoteservice.command.gear2.Gear2AlbumImageSentSend;
import uk.co.braratra.android.library.service.remoteservice.command.gear2.Gear2Message;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.playback.playback.SDHttpDataStream;

/**
 * The Samsung Gear watch as a remote: it binds to the accessory service (which lives as long as
 * the binding), plays, pauses and skips on the watch's messages, and sends the watch the current
 * track, the play queue and the album image.
 */
public class SDIGear2RemoteControl implements SDIRemoteControl {

    /**
     * Width and height passed to the image URL lookup.
     */
    private static final int ALBUM_IMAGE_SIZE = 320;
    /**
     * Timeout handed to the image download stream.
     */
    private static final int TIMEOUT_MS = 15000;

    private final Context appContext;
    /**
     * Volatile because the binding callbacks and onMessageReceived write it while the senders read
     * it; it is null before binding and after a disconnect.
     */
    @Nullable private volatile SDIRemoteControlService service;

    public SDIGear2RemoteControl(Context appContext) {
        this.appContext = appContext;
        // BIND_AUTO_CREATE creates the service if needed, but the reference arrives later in
        // onServiceConnected, so sends made before then are dropped.
        appContext.bindService(new Intent(appContext, SDIGear2RemoteControlService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((SDIGear2RemoteControlService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void sendNowPlaying() {
        // Reads the volatile field once, so a disconnect between the check and the send cannot
        // make it null partway through.
        final SDIRemoteControlService target = service;
        if (target == null) {
            return;
        }
        final SDIPlayerModel playerModel = SDIApplication.getApplicationModel().getPlayerModel();
        final SDIPlayableItem item = playerModel.getCurrentItem();
        // With no current item an empty Details is sent, so the watch still learns the play state.
        final Gear2Message.Details details = item != null ? Gear2Message.Details.track(item.getMediaTitle(), item.getMediaArtist(), item.getMediaAlbum()) : new Gear2Message.Details();
        details.setPlaying(playerModel.getPlayerState().isPlaying());
        target.sendData(new Gear2Message(Gear2Message.TYPE_NOW_PLAYING, details));
    }

    @Override
    public void sendPlayQueue() {
        final SDIRemoteControlService target = service;
        if (target == null) {
            return;
        }
        final SDIPlayerModel playerModel = SDIApplication.getApplicationModel().getPlayerModel();
        final List<Gear2Message.Details> items = new ArrayList<>();
        for (SDIPlayableItem item : playerModel.getPlayQueue()) {
            items.add(Gear2Message.Details.track(item.getMediaTitle(), item.getMediaArtist(), item.getMediaAlbum()));
        }
        final Gear2Message.Details details = new Gear2Message.Details();
        details.setItems(items);
        // The current track's index within the same queue that is sent in items.
        details.setPosition(playerModel.getCurrentTrackIndex());
        target.sendData(new Gear2Message(Gear2Message.TYPE_PLAY_QUEUE, details));
    }

    @Override
    public void onMessageReceived(Gear2Message message, SDIRemoteControlService service) {
        // Stores the delivering service so replies work even if the binding has not connected yet;
        // it replaces whatever the binding set.
        this.service = service;
        final SDIPlayerServiceLauncher launcher = SDIApplication.getPlayerServiceLauncher();
        // A null type becomes "" because a switch on a null String throws NullPointerException; ""
        // then falls to default.
        final String type = message.getType() != null ? message.getType() : "";
        switch (type) {
            case Gear2Message.TYPE_NOW_PLAYING:
                sendNowPlaying();
                break;
            case Gear2Message.TYPE_PLAY_QUEUE:
                sendPlayQueue();
                break;
            case Gear2Message.TYPE_ALBUM_IMAGE:
                sendAlbumImage(service);
                break;
            case Gear2Message.TYPE_TOGGLE_PLAY_PAUSE:
                // The toggle reads the model's current state: playing pauses, and any other state
                // resumes.
                if (SDIApplication.getApplicationModel().getPlayerModel().getPlayerState().isPlaying()) {
                    launcher.pause();
                } else {
                    launcher.resume();
                }
                break;
            case Gear2Message.TYPE_NEXT:
                launcher.playNext();
                break;
            case Gear2Message.TYPE_PREVIOUS:
                launcher.playPrevious();
                break;
            case Gear2Message.TYPE_PLAY_QUEUE_POSITION:
                // A queue-position message without details or a position is ignored. For example,
                // details with position 3 make the launcher play index 3.
                if (message.getDetails() != null && message.getDetails().getPosition() != null) {
                    launcher.play(message.getDetails().getPosition(), true, false);
                }
                break;
            default:
                JSALogUtil.logDebug("unknown gear2 message: " + message);
                break;
        }
    }

    /** Downloads the current track's cover to a file and sends it; an answer with an error when there is none. */
    private void sendAlbumImage(SDIRemoteControlService target) {
        final SDIPlayableItem item = SDIApplication.getApplicationModel().getPlayerModel().getCurrentItem();
        // No current item and no URL for it both lead to the failed reply.
        final String url = item != null ? SDIVolleyImageLoaderUtil.getImageUrl(item, ALBUM_IMAGE_SIZE, ALBUM_IMAGE_SIZE) : null;
        if (url == null) {
            target.sendAlbumImage(Gear2AlbumImageSentSend.failed("no album image"));
            return;
        }
        // One fixed cache file, overwritten by each request.
        final File file = new File(appContext.getCacheDir(), "gear2_album_image.jpg");
        // try-with-resources closes both streams, including when a read or a write throws.
        try (InputStream in = SDHttpDataStream.open(url, 0, TIMEOUT_MS); OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            JSALogUtil.logError("error fetching album image for the watch", e);
            // A failed or partial download still answers the watch, with an error instead of a
            // file.
            target.sendAlbumImage(Gear2AlbumImageSentSend.failed("album image unavailable"));
            return;
        }
        // Reached only after the whole stream was copied; the service gets the file's absolute
        // path to send.
        target.sendAlbumImage(new Gear2AlbumImageSentSend(new Gear2AlbumImageSentSend.Details(file.getAbsolutePath())));
    }

    @Override
    public void onConnected() {
        // A new connection gets the now-playing state right away.
        sendNowPlaying();
    }

    @Override
    public void onDisconnected() {
        JSALogUtil.logDebug("gear2 disconnected");
    }

    @Override
    public void onPeerAgentNotFound() {
        JSALogUtil.logDebug("no gear2 watch found");
    }

    @Override
    public void onPlaylistTrackTransferProgress(int transactionId, int progress) {
        JSALogUtil.logDebug("gear2 playlist track " + transactionId + ": " + progress + "%");
    }

    @Override
    public void onPlaylistTrackTransferSucceeded(int transactionId) {
        JSALogUtil.logDebug("gear2 playlist track " + transactionId + " sent");
    }

    @Override
    public void onPlaylistTrackTransferFailed(int transactionId) {
        JSALogUtil.logError("gear2 playlist track " + transactionId + " not sent");
    }
}
