/*
 * Receives incoming Binder calls for the IExternalService interface and dispatches each one to the
 * matching abstract method that a concrete service subclass implements. A client turns a raw
 * IBinder into an IExternalService through asInterface, which returns the object itself when it
 * lives in the same process and otherwise wraps the binder in IExternalService$Stub$Proxy. On the
 * service side, onTransact picks a branch by transaction code, checks the interface token, reads
 * the arguments from the data parcel in a fixed order, calls the implementation, and writes a
 * no-exception header followed by any result into the reply. The codes and the parcel layout here
 * must agree exactly with what the calling side writes and reads.
 */
package com.jalronor.android.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Subclasses supply the bodies of the IExternalService methods; remote calls reach them through
 * onTransact on Binder's thread pool, so an implementation can be entered by several callers at
 * once.
 */
public abstract class IExternalService$Stub extends Binder implements IExternalService
{
    /**
     * Interface token that is checked on every call; onTransact and asInterface repeat the same
     * text as literals, so a rename must update every copy or incoming calls will fail
     * enforceInterface.
     */
    private static final String DESCRIPTOR = "com.jalronor.android.service.IExternalService";
    /**
     * Transaction codes, package-private so other classes in this package can use them; the forty
     * values cover 1 through 40 with no gaps or duplicates, and each matches the numeric case of
     * the same name in onTransact.
     */
    static final int TRANSACTION_deleteFavorite = 35;
    static final int TRANSACTION_deleteHistory = 34;
    static final int TRANSACTION_getFavorites = 33;
    static final int TRANSACTION_getHistory = 32;
    static final int TRANSACTION_getViewType = 31;
    static final int TRANSACTION_open_favorite = 5;
    static final int TRANSACTION_open_history = 4;
    static final int TRANSACTION_open_liveplayer = 3;
    static final int TRANSACTION_open_player = 2;
    static final int TRANSACTION_open_videoinfo = 1;
    static final int TRANSACTION_player_finish = 25;
    static final int TRANSACTION_player_getDecodeList = 29;
    static final int TRANSACTION_player_getDuration = 37;
    static final int TRANSACTION_player_getFrameList = 30;
    static final int TRANSACTION_player_getPlayList = 26;
    static final int TRANSACTION_player_getPosition = 36;
    static final int TRANSACTION_player_getSiteList = 27;
    static final int TRANSACTION_player_getStatus = 40;
    static final int TRANSACTION_player_getVDList = 28;
    static final int TRANSACTION_player_getVideoEid = 39;
    static final int TRANSACTION_player_getVideoNumber = 38;
    static final int TRANSACTION_player_pause = 16;
    static final int TRANSACTION_player_play = 15;
    static final int TRANSACTION_player_playAtIndex = 19;
    static final int TRANSACTION_player_playLiveByNumber = 20;
    static final int TRANSACTION_player_playNext = 17;
    static final int TRANSACTION_player_playPrev = 18;
    static final int TRANSACTION_player_seekBy = 14;
    static final int TRANSACTION_player_seekTo = 13;
    static final int TRANSACTION_player_switchDecode = 23;
    static final int TRANSACTION_player_switchFrame = 24;
    static final int TRANSACTION_player_switchSite = 21;
    static final int TRANSACTION_player_switchVD = 22;
    static final int TRANSACTION_videoinfo_detail = 9;
    static final int TRANSACTION_videoinfo_episode = 10;
    static final int TRANSACTION_videoinfo_fav = 8;
    static final int TRANSACTION_videoinfo_getVid = 12;
    static final int TRANSACTION_videoinfo_playLatest = 7;
    static final int TRANSACTION_videoinfo_playNow = 6;
    static final int TRANSACTION_videoinfo_recommend = 11;
    
    /**
     * Registering this object under the descriptor makes queryLocalInterface on it return this
     * instance, so same-process clients that go through asInterface call methods directly with no
     * parceling.
     */
    public IExternalService$Stub() {
        this.attachInterface(this, "com.jalronor.android.service.IExternalService");
    }
    
    /**
     * Returns null for a null binder, the local object when the binder was registered in this
     * process under the same descriptor, and a proxy that marshals each call otherwise; for
     * example, a binder received from another process yields a new proxy on every call.
     */
    public static IExternalService asInterface(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        final IInterface queryLocalInterface = binder.queryLocalInterface("com.jalronor.android.service.IExternalService");
        if (queryLocalInterface != null && queryLocalInterface instanceof IExternalService) {
            return (IExternalService)queryLocalInterface;
        }
        return new IExternalService$Stub$Proxy(binder);
    }
    
    @Override
    public IBinder asBinder() {
        // The stub is itself the Binder, so it hands itself out as the transport object.
        return this;
    }
    
    @Override
    public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
        // Cases use numeric literals rather than the named constants; the case number, the
        // constant and the method called must stay aligned when a method is added or renumbered.
        switch (code) {
            default: {
                // Unknown codes go to Binder's own handling, which deals with framework-defined
                // codes and reports anything else as not handled.
                return super.onTransact(code, data, reply, flags);
            }
            // Answers the framework's descriptor query; no token is read first because callers of
            // this code send none.
            case IBinder.INTERFACE_TRANSACTION: {
                reply.writeString("com.jalronor.android.service.IExternalService");
                return true;
            }
            case 1: {
                // The caller writes the interface token before the arguments, so it must be
                // consumed and checked before any read; a mismatch throws SecurityException and
                // the method is never reached.
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                this.open_videoinfo(data.readInt());
                // The reply starts with this status marker, which the caller reads before anything
                // else, even for methods that return nothing.
                reply.writeNoException();
                return true;
            }
            case 2: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                // Arguments are read positionally as four ints and then a string; if the caller
                // writes them in any other order, values land in the wrong parameters without an
                // error.
                this.open_player(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readString());
                reply.writeNoException();
                return true;
            }
            case 3: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                // A string read from the parcel may be null if the caller wrote null, so
                // open_liveplayer must accept it.
                this.open_liveplayer(data.readString());
                reply.writeNoException();
                return true;
            }
            case 4: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                this.open_history();
                reply.writeNoException();
                return true;
            }
            case 5: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                this.open_favorite();
                reply.writeNoException();
                return true;
            }
            case 6: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                this.videoinfo_playNow();
                reply.writeNoException();
                return true;
            }
            case 7: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                this.videoinfo_playLatest();
                reply.writeNoException();
                return true;
            }
            case 8: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                // Booleans travel as ints: any nonzero value such as 1 becomes true, and 0 becomes
                // false.
                this.videoinfo_fav(data.readInt() != 0);
                reply.writeNoException();
                return true;
            }
            case 9: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                this.videoinfo_detail();
                reply.writeNoException();
                return true;
            }
            case 10: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                this.videoinfo_episode(data.readInt());
                reply.writeNoException();
                return true;
            }
            case 11: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                this.videoinfo_recommend();
                reply.writeNoException();
                return true;
            }
            case 12: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                // The result is computed before the status marker is written, so the reply holds
                // the marker and then the int, which is the order the caller reads them in.
                final int videoinfo_getVid = this.videoinfo_getVid();
                reply.writeNoException();
                reply.writeInt(videoinfo_getVid);
                return true;
            }
            case 13: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                // The int is handed to the implementation unchanged; any range check on the target
                // value is left to player_seekTo.
                this.player_seekTo(data.readInt());
                reply.writeNoException();
                return true;
            }
            case 14: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                this.player_seekBy(data.readInt());
                reply.writeNoException();
                return true;
            }
            case 15: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                this.player_play();
                reply.writeNoException();
                return true;
            }
            case 16: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                this.player_pause();
                reply.writeNoException();
                return true;
            }
            case 17: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                this.player_playNext();
                reply.writeNoException();
                return true;
            }
            case 18: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                this.player_playPrev();
                reply.writeNoException();
                return true;
            }
            case 19: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                // The index is passed through as read; a negative or too-large index reaches
                // player_playAtIndex without being checked here.
                this.player_playAtIndex(data.readInt());
                reply.writeNoException();
                return true;
            }
            case 20: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                this.player_playLiveByNumber(data.readInt());
                reply.writeNoException();
                return true;
            }
            case 21: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                this.player_switchSite(data.readInt());
                reply.writeNoException();
                return true;
            }
            case 22: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                this.player_switchVD(data.readInt());
                reply.writeNoException();
                return true;
            }
            case 23: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                this.player_switchDecode(data.readInt());
                reply.writeNoException();
                return true;
            }
            case 24: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                this.player_switchFrame(data.readInt());
                reply.writeNoException();
                return true;
            }
            case 25: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                this.player_finish();
                reply.writeNoException();
                return true;
            }
            case 26: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                // The raw List is written as a string list: a count followed by each element, with
                // a null list written as a count of -1 so the caller can tell null apart from
                // empty.
                final List player_getPlayList = this.player_getPlayList();
                reply.writeNoException();
                reply.writeStringList(player_getPlayList);
                return true;
            }
            case 27: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                final List player_getSiteList = this.player_getSiteList();
                reply.writeNoException();
                reply.writeStringList(player_getSiteList);
                return true;
            }
            case 28: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                final List player_getVDList = this.player_getVDList();
                reply.writeNoException();
                reply.writeStringList(player_getVDList);
                return true;
            }
            case 29: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                final List player_getDecodeList = this.player_getDecodeList();
                reply.writeNoException();
                reply.writeStringList(player_getDecodeList);
                return true;
            }
            case 30: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                final List player_getFrameList = this.player_getFrameList();
                reply.writeNoException();
                reply.writeStringList(player_getFrameList);
                return true;
            }
            case 31: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                // Int results such as the view type are written directly after the status marker
                // with no extra framing.
                final int viewType = this.getViewType();
                reply.writeNoException();
                reply.writeInt(viewType);
                return true;
            }
            case 32: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                // History is returned as one string instead of a list; writeString also carries a
                // null result through to the caller.
                final String history = this.getHistory();
                reply.writeNoException();
                reply.writeString(history);
                return true;
            }
            case 33: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                final String favorites = this.getFavorites();
                reply.writeNoException();
                reply.writeString(favorites);
                return true;
            }
            case 34: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                // The int names the entry to delete; no lookup or validation happens here, only
                // the pass-through to deleteHistory.
                this.deleteHistory(data.readInt());
                reply.writeNoException();
                return true;
            }
            case 35: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                this.deleteFavorite(data.readInt());
                reply.writeNoException();
                return true;
            }
            case 36: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                // Position, duration, video number, episode id and status all follow the same
                // pattern: call the implementation, write the marker, then write the single int
                // result.
                final int player_getPosition = this.player_getPosition();
                reply.writeNoException();
                reply.writeInt(player_getPosition);
                return true;
            }
            case 37: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                final int player_getDuration = this.player_getDuration();
                reply.writeNoException();
                reply.writeInt(player_getDuration);
                return true;
            }
            case 38: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                final int player_getVideoNumber = this.player_getVideoNumber();
                reply.writeNoException();
                reply.writeInt(player_getVideoNumber);
                return true;
            }
            case 39: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                final int player_getVideoEid = this.player_getVideoEid();
                reply.writeNoException();
                reply.writeInt(player_getVideoEid);
                return true;
            }
            case 40: {
                data.enforceInterface("com.jalronor.android.service.IExternalService");
                // Last code in the 1 to 40 range; a new method needs the next free code, a named
                // constant, a case here and the matching write on the calling side.
                final int player_getStatus = this.player_getStatus();
                reply.writeNoException();
                reply.writeInt(player_getStatus);
                return true;
            }
        }
    }
}
