/*
 * Plays voice messages one at a time through a single MediaPlayer, each identified by a talk
 * index. playMediaPlayer first tears down any current playback and registers the caller's listener
 * under the index. It then either starts playback from the local file or downloads the file
 * through FileDownloader, whose completion calls playMediaPlayer again with the cached path.
 * Listeners live in a map of weak references, and playIdx, preparingIdx and playTime track the
 * current message. Once the player is prepared, a Timer posts ticks to a Handler that reports
 * duration and position to the current listener; completion, playback errors and stopMediaMessage
 * reset the indices and release the player and timer.
 */
package com.melrevik.dontalk2.tools;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.melrevik.dontalk2.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class DontalkMediaMessageController {
    private MediaPlayer mediaPlayer = null;
    private Timer timer = null;
    private Handler mHandler = null;
    /**
     * playIdx names the message this controller currently owns and is set before downloading or
     * preparing starts; preparingIdx holds the same index until the player reports prepared;
     * NONE_IDX (-1) in either means none.
     */
    private long	playIdx = -1;
    private long	preparingIdx = -1;
    /**
     * Remaining playback time in ms, refreshed on each progress tick; -1 when nothing is playing.
     */
    private long 	playTime = -1;
    static final long	NONE_IDX = -1;
    private FileDownloader	fileDownLoader = null;

    /**
     * Listeners are keyed by talk index and held through WeakReference, so an entry whose listener
     * has been collected yields null from getAudioListener rather than keeping the listener alive.
     */
    private HashMap<Long, WeakReference<DontalkMediaMessageControllerListener>> audioListeners = new HashMap<Long, WeakReference<DontalkMediaMessageControllerListener>>();
    
    public interface	DontalkMediaMessageControllerListener
    {
        public void	onStop();
        public void	onError(int err);
        public void 	onPrepareStart();
        
        public void	onPrepared(int playtime);
        public void	onProgress(int playtime, int playedTime);
        
    }
    
    public DontalkMediaMessageController()
    {
        // The no-argument Handler binds to the Looper of the constructing thread, so the
        // controller must be built on a thread with a Looper; the Timer thread posts empty
        // messages here so that player queries and progress callbacks run on that thread.
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg != null)
                {
                    // A message only produces a report while a timer exists, a listener is
                    // registered for playIdx and the player is playing; otherwise it is dropped.
                    if(timer != null && getAudioListener(getPlayIdx()) != null)
                    {
                        if(mediaPlayer != null && mediaPlayer.isPlaying())
                        {
                            // Stores the remaining time: for a duration of 30000 ms and a position
                            // of 12000 ms, playTime becomes 18000, while the listener receives the
                            // total and the elapsed position instead.
                            setPlayTime(mediaPlayer.getDuration()-mediaPlayer.getCurrentPosition());
                            {
                                getAudioListener(getPlayIdx()).onProgress(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition());
                            }
                        }                    
                    }
                }
            }
        };    
    }
    
    /**
     * Starts playback of message talkIdx from strPath; if that file is absent it downloads by key
     * instead, and the download's completion calls back into this method with the cached path.
     */
    public void playMediaPlayer(final Context context, final String strPath, final String key, final long talkIdx, final DontalkMediaMessageControllerListener listener)
    {
        try {
            // 다른 녀석이 플레이 중이면 멈추고. 아니면 파일 받고
            stopMediaMessage();
            
            // An expired key only shows a toast; the previous message was already stopped, so
            // nothing plays and no listener is registered.
            if("expired".equals(key))
            {
                Toast.makeText(context, context.getString(R.string.dontalk_content_expire_caution), Toast.LENGTH_SHORT).show();
                return;
            }
            
            // Both indices are set before the download branch, so IsMediaMessagePlaying(talkIdx)
            // is already true while the file is still downloading.
            setPlayIdx(talkIdx);
            setPreparingIdx(talkIdx);
            
            // Registered after stopMediaMessage cleared the map, so this listener is the only one
            // present unless addMediaListener adds others.
            addAudioListener(talkIdx, listener);
            
            File	localfile = new File(strPath);
            if(localfile == null || !localfile.exists())
            {
                voiceMessageDownload(context, strPath, key, talkIdx);
                return;
            }
            
            stopTimer();
            // stopMediaMessage has just released and nulled the player, so a fresh MediaPlayer is
            // created here.
            if(mediaPlayer == null)
            {
                mediaPlayer = new MediaPlayer();
            }

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(strPath);         

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer arg0) 
                {
                    // Preparation is finished, so only playIdx stays set; the listener gets the
                    // duration in ms before the progress timer starts.
                    setPreparingIdx(DontalkMediaMessageController.NONE_IDX);
                    setPlayIdx(talkIdx);
                    if(getPlayIdx() != DontalkMediaMessageController.NONE_IDX && getAudioListener(getPlayIdx()) != null && mediaPlayer != null)
                    {
                        DontalkMediaMessageControllerListener playIdxListener = getAudioListener(talkIdx);
                        playIdxListener.onPrepared(mediaPlayer.getDuration());
                    }
                                        
                    if(timer != null)
                    {
                        timer.cancel();
                        timer = null;
                    }
                                        
                    // Any earlier timer is cancelled just above, so only one timer posts ticks at
                    // a time.
                    timer = new Timer();
                    
                    // posts progress updates to the handler while playing
                    timer.scheduleAtFixedRate(new TimerTask()
                    {
                        public void run()  
                        {
                            // Ticks every 17 ms from the start; each tick posts an empty message
                            // and the handler decides whether to report.
                            if(mediaPlayer != null && playIdx != NONE_IDX)
                            {
                                Message msg = new Message();
                                mHandler.sendMessage(msg);
                                
                            }
                        } 
                    }, 0, 17);
                    
                }
                
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer arg0) 
                {
                    // On natural completion the listener for playIdx is told onStop and removed
                    // and the indices are reset; the player is then released and the timer
                    // stopped.
                    if(audioListeners != null && audioListeners.size() > 0 && audioListeners.containsKey(getPlayIdx()))
                    {
                        DontalkMediaMessageControllerListener playIdxListener = audioListeners.get(getPlayIdx()).get();
                        if(playIdxListener != null)
                            playIdxListener.onStop();
                        removeMediaListener(getPlayIdx());
                        initPlayIndexInfo();
                    }
                    stopMediaPlayer();
                    stopTimer();
                    
                }
            });

            // prepare blocks until the source is ready; failures from setDataSource, prepare or
            // start land in the catch blocks below.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } 
        catch (IllegalArgumentException e) 
        {
            // Each catch block handles its exception the same way: notify the current listener
            // with onStop, reset the indices, stop the timer and release the player, leaving the
            // listener itself in the map.
            if(getAudioListener(getPlayIdx()) != null)
                getAudioListener(getPlayIdx()).onStop();
            initPlayIndexInfo();
            stopTimer();
            stopMediaPlayer();
            e.printStackTrace();
        } 
        catch (SecurityException e) 
        {
            if(getAudioListener(getPlayIdx()) != null)
                getAudioListener(getPlayIdx()).onStop();
            initPlayIndexInfo();
            stopTimer();
            stopMediaPlayer();
            e.printStackTrace();
        } 
        catch (IllegalStateException e) 
        {
            if(getAudioListener(getPlayIdx()) != null)
                getAudioListener(getPlayIdx()).onStop();
            initPlayIndexInfo();
            stopTimer();
            stopMediaPlayer();
            
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            if(getAudioListener(getPlayIdx()) != null)
                getAudioListener(getPlayIdx()).onStop();
            initPlayIndexInfo();
            stopTimer();
            stopMediaPlayer();
            e.printStackTrace();
        }

    }
    /**
     * Releases and nulls the player; stop throws IllegalStateException when the player was never
     * prepared or started, and catching it lets release still run.
     */
    void stopMediaPlayer()
    {
        if(null != mediaPlayer)
        {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
            mediaPlayer = null;    
        }      
    }
    /**
     * Cancels and drops the timer so no further ticks reach the handler; a later play builds a new
     * one.
     */
    void stopTimer()
    {
        if(timer != null)
        {
            timer.purge();
            timer.cancel();
            timer = null;
        }        
    }
    
    /**
     * Public counterpart of addAudioListener: any listener already stored for idx is replaced, and
     * a null listener is stored as a reference to null.
     */
    public void addMediaListener(long idx, DontalkMediaMessageControllerListener listener)
    {
        if(audioListeners == null)
            audioListeners = new HashMap<Long, WeakReference<DontalkMediaMessageControllerListener>>();
        if(audioListeners.containsKey(idx))
            audioListeners.remove(idx);
        audioListeners.put(idx, new WeakReference<DontalkMediaMessageControllerListener>(listener));
    }
    
    /**
     * A missing or empty map or an unknown idx makes this a no-op.
     */
    public void removeMediaListener(long idx)
    {
        if(audioListeners == null)
            return;
        if(audioListeners.size() > 0 && audioListeners.containsKey(idx))
            audioListeners.remove(idx);        
    }
    
    public void clearAudioListeners()
    {
        if(audioListeners != null && audioListeners.size() > 0)
            audioListeners.clear();
    }
    
    /**
     * Full teardown in this order: player, timer, pending download, onStop to the current
     * listener, then every listener is dropped and the indices reset. onStop must come before
     * clearAudioListeners, or the listener would no longer be found.
     */
    public void stopMediaMessage()
    {
        stopMediaPlayer();
        stopTimer();
        cancelDownload();
        if(getAudioListener(playIdx) != null)
            getAudioListener(playIdx).onStop();
        clearAudioListeners();
        initPlayIndexInfo();
    }
    
    public void stopMediaMessage(long idx)
    {
        // Stops only when idx is the message this controller currently owns; otherwise the call
        // does nothing.
        if(IsMediaMessagePlaying(idx) == true)
        {
            stopMediaMessage();
        }        
    }
    
    /**
     * Compares against playIdx alone, so it also reports true during download and preparation;
     * NONE_IDX never matches.
     */
    public boolean IsMediaMessagePlaying(long idx)
    {
        if(idx == NONE_IDX)
            return false;
        if(playIdx == idx)
            return true;
        
        return false;
    }
    public long getPlayIdx() {
        return playIdx;
    }
    private void setPlayIdx(long playIdx) {
        this.playIdx = playIdx;
    }
    public long getPreparingIdx() {
        return preparingIdx;
    }
    private void setPreparingIdx(long preparingIdx) {
        this.preparingIdx = preparingIdx;
    }
    public long getPlayTime() {
        return playTime;
    }
    private void setPlayTime(long playTime) {
        this.playTime = playTime;
    }
    
    /**
     * Resets both indices to NONE_IDX and playTime to -1; listeners are left in place.
     */
    public void initPlayIndexInfo()
    {
        setPlayIdx(DontalkMediaMessageController.NONE_IDX);
        setPreparingIdx(DontalkMediaMessageController.NONE_IDX);
        setPlayTime(-1);
    }

    /**
     * Replaces any running download with a new FileDownloader for key and wires its results back
     * to the listener for talkIdx. A null key returns before anything starts, leaving the indices
     * and listener as the caller set them.
     */
    void voiceMessageDownload(final Context context, final String strPath, final String key, final long talkIdx) {
        if (key == null)
            return;
        
        if (fileDownLoader != null) {
            fileDownLoader.cancel(true);
            fileDownLoader = null;
        }

        fileDownLoader = new FileDownloader(context, new FileDownloader.IOnFileDownLoaderCallback() {

            @Override
            public void onProgress(float progress) {

            }

            @Override
            public void onError(int err) {
                // Indices are reset before the listener hears the error code, so
                // IsMediaMessagePlaying is already false when onError runs.
                initPlayIndexInfo();
                if (getAudioListener(talkIdx) != null)
                    getAudioListener(talkIdx).onError(err);

            }

            @Override
            public void onComplete(String path) {
                if (path != null) {
                    // The listener is taken out of its weak reference before playMediaPlayer
                    // clears the map, and that call registers it again; with no registered
                    // listener the downloaded file is not played.
                    if (audioListeners != null && audioListeners.size() > 0 && audioListeners.get(talkIdx) != null)
                        playMediaPlayer(context, path, key, talkIdx, audioListeners.get(talkIdx).get());
                } else {
                    if (getAudioListener(talkIdx) != null)
                        getAudioListener(talkIdx).onStop();
                    initPlayIndexInfo();
                }
                // Dropped once the result is handled, so a later cancelDownload has nothing to
                // cancel.
                fileDownLoader = null;
            }

            @Override
            public void onCancelled() {
                // Cancellation deletes whatever exists at strPath, the path the caller expected to
                // play.
                File localFile = new File(strPath);
                if (localFile != null && localFile.exists())
                    localFile.delete();
            }
        });
        
        // onPrepareStart tells the listener a download is beginning, before execute is called.
        if(getAudioListener(talkIdx) != null)
            getAudioListener(talkIdx).onPrepareStart();
        fileDownLoader.execute(key);
    }    
    
    private void cancelDownload() {
        if (fileDownLoader != null) {
            fileDownLoader.cancel(true);
            fileDownLoader = null;
        }
    }
    /**
     * Null when no entry exists for idx or when its listener has been garbage collected; callers
     * check for null before each call.
     */
    private DontalkMediaMessageControllerListener	getAudioListener(long idx)
    {
        if(audioListeners != null && audioListeners.size() > 0 && audioListeners.containsKey(idx))
            return audioListeners.get(idx).get();
        return null;
    }
    
    private void addAudioListener(long idx, DontalkMediaMessageControllerListener audioListener)
    {
        // Null listeners are not stored, unlike in addMediaListener.
        if(audioListener == null)
            return;
        synchronized(audioListeners)
        {
            if(audioListeners == null)
                audioListeners = new HashMap<Long, WeakReference<DontalkMediaMessageControllerListener>>();
            if(audioListeners.containsKey(idx))
                audioListeners.remove(idx);
            audioListeners.put(idx, new WeakReference<DontalkMediaMessageControllerListener>(audioListener));
        }
    }
}
