/*
 * Declares the operations a remote service exposes through Binder. Extending IInterface means
 * every implementation must also supply asBinder, the hook that lets a caller get at the
 * underlying binder. Each method declares RemoteException because a call may cross processes and
 * fail in transport. The signatures fall into registering and removing ExtEventControl callbacks
 * paired with a String, attaching raw binders, boolean and int queries, setters taking booleans,
 * ints, longs or Strings, and byte-array sends.
 */
package jp.selvedex.mbg.pioneerkit.extevent.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface RemoteService
  extends IInterface
{
  /**
   * addCallback and registerCallback take the same arguments; the interface alone does not say how
   * an implementation treats them differently.
   */
  public abstract void addCallback(ExtEventControl control, String name)
    throws RemoteException;
  
  public abstract void addEntry(String first, String second, String third)
    throws RemoteException;
  
  /**
   * The named variant adds a String alongside the binder; nothing in the interface ties the two
   * methods to each other.
   */
  public abstract void attachBinder(IBinder binder)
    throws RemoteException;
  
  public abstract void attachBinderNamed(IBinder binder, String name)
    throws RemoteException;
  
  public abstract void deleteItem(String artist) throws RemoteException;
  
  public abstract int getCount()
    throws RemoteException;
  
  public abstract String getName()
    throws RemoteException;
  
  /**
   * Returns a raw List, so callers get no element type from the signature and must cast each
   * element.
   */
  public abstract List getPlaylist()
    throws RemoteException;
  
  public abstract List getQueue()
    throws RemoteException;
  
  public abstract int getPosition()
    throws RemoteException;
  
  /**
   * The result may be any String an implementation chooses; nothing here rules out null.
   */
  public abstract String getValue(String key)
    throws RemoteException;
  
  public abstract boolean hasEntry(String first, String second)
    throws RemoteException;
  
  public abstract boolean hasItem(String item)
    throws RemoteException;
  
  public abstract boolean isAutoPlay()
    throws RemoteException;
  
  public abstract boolean isBusy()
    throws RemoteException;
  
  public abstract boolean isConnected()
    throws RemoteException;
  
  public abstract boolean isEnabled()
    throws RemoteException;
  
  /**
   * isIndexAvailable and isIndexValid share a signature; their difference lives only in the
   * implementation.
   */
  public abstract boolean isIndexAvailable(int index)
    throws RemoteException;
  
  public abstract boolean isIndexValid(int index)
    throws RemoteException;
  
  public abstract boolean isLoaded()
    throws RemoteException;
  
  public abstract boolean isPaused()
    throws RemoteException;
  
  public abstract boolean isPlaying()
    throws RemoteException;
  
  public abstract boolean isRunning()
    throws RemoteException;
  
  public abstract boolean isStopped()
    throws RemoteException;
  
  public abstract boolean isSupported(String name)
    throws RemoteException;
  
  public abstract boolean isSuspended()
    throws RemoteException;
  
  public abstract boolean matchEntry(String first, String second, String third)
    throws RemoteException;
  
  public abstract void pause()
    throws RemoteException;
  
  public abstract void registerCallback(ExtEventControl control, String name)
    throws RemoteException;
  
  public abstract void release()
    throws RemoteException;
  
  /**
   * The three remove methods take one, two or three Strings and report through their boolean
   * result.
   */
  public abstract boolean removeEntry(String entry)
    throws RemoteException;
  
  public abstract boolean removeEntryTriple(String first, String second, String third)
    throws RemoteException;
  
  public abstract boolean removePair(String first, String second)
    throws RemoteException;
  
  /**
   * removeCallback and unregisterCallback mirror addCallback and registerCallback and take the
   * same pair of arguments.
   */
  public abstract void removeCallback(ExtEventControl control, String name)
    throws RemoteException;
  
  public abstract void unregisterCallback(ExtEventControl control, String name)
    throws RemoteException;
  
  public abstract void reset()
    throws RemoteException;
  
  /**
   * Unlike most setters here, this returns a boolean the caller can check.
   */
  public abstract boolean requestFocus(boolean focus)
    throws RemoteException;
  
  public abstract void selectItem(String item)
    throws RemoteException;
  
  /**
   * Takes a byte plus an array, the same shape as ExtEventControl.sendByteCommand.
   */
  public abstract void sendData(byte command, byte[] bytes)
    throws RemoteException;
  
  public abstract void setActive(boolean activeFlag)
    throws RemoteException;
  
  public abstract void setAutoPlay(boolean autoPlay)
    throws RemoteException;
  
  public abstract void setIndex(int index)
    throws RemoteException;
  
  public abstract void setDebug(boolean debugFlag)
    throws RemoteException;
  
  public abstract void setDucked(boolean ducked)
    throws RemoteException;
  
  public abstract void setLooping(boolean loopFlag)
    throws RemoteException;
  
  public abstract void setMuted(boolean muteFlag)
    throws RemoteException;
  
  /**
   * Pairs a long time value in milliseconds with a boolean; the unit comes from the parameter name
   * only.
   */
  public abstract void setPosition(long elapsedMsec, boolean seekFlag)
    throws RemoteException;
  
  public abstract void setRepeat(boolean repeatFlag)
    throws RemoteException;
  
  public abstract void setRepeatAll(boolean repeatAll)
    throws RemoteException;
  
  public abstract void setPayload(byte[] payload)
    throws RemoteException;
  
  public abstract void setShuffle(boolean shuffle)
    throws RemoteException;
  
  public abstract void setSource(String source)
    throws RemoteException;
  
  public abstract void setSourceEnabled(String source, boolean enabled)
    throws RemoteException;
  
  public abstract void setSourceIndex(String source, int index)
    throws RemoteException;
  
  public abstract void setSuspended(boolean suspended)
    throws RemoteException;
  
  public abstract void setVisible(boolean visibleFlag)
    throws RemoteException;
  
  public abstract void setVolume(int volume)
    throws RemoteException;
  
  public abstract void start()
    throws RemoteException;
  
  public abstract void stop()
    throws RemoteException;
  
  public abstract void writeBytes(byte[] data)
    throws RemoteException;
  
  public abstract void setMode(int mode) throws RemoteException;
  
  /**
   * Same long-plus-boolean shape as setPosition.
   */
  public abstract void setTimeoutFlag(long timeout, boolean flag) throws RemoteException;
}
