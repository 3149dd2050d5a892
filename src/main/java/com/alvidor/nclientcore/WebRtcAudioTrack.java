/*
 * Plays 16-bit mono PCM through an Android AudioTrack in streaming mode, taking each chunk from a
 * 1920-byte direct buffer. InitPlayback creates the track and picks the output stream.
 * StartPlayback starts the track and registers it with the Bluetooth device helper. PlayAudio
 * copies the buffer into the track and reports how many samples are still queued, and StopPlayback
 * stops and releases the track. PlayAudio and StopPlayback share _playLock, so the track cannot be
 * released in the middle of a write, and the routing and volume methods fetch the AudioManager
 * from _context only when first needed.
 */
package com.alvidor.nclientcore;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

class WebRtcAudioTrack {
  /**
   * Null until InitPlayback succeeds and again after StopPlayback; while it is null, PlayAudio
   * returns -2.
   */
  private AudioTrack _audioTrack=null;
  private Context _context;
  private AudioManager _audioManager;
  private final ReentrantLock _playLock = new ReentrantLock();
  
  /**
   * Stays true until the first PlayAudio after a start, and StopPlayback sets it back, so every
   * playback session raises the priority of its writing thread once.
   */
  private boolean _doPlayInit = true;
  private boolean _doRecInit = true;
  private boolean _isRecording = false;
  private boolean _isPlaying = false;

  /**
   * Estimated samples written but not yet played; one mono 16-bit sample is two bytes.
   */
  private int _bufferedPlaySamples = 0;
  /**
   * Last playback head position seen, used to work out how many samples played since the previous
   * write.
   */
  private int _playPosition = 0;
  private boolean is_loudspeakerOn_=true;
  private int playBufSize_=0;
  private long sample_rate_ = 0;
  /**
   * Stays -1 until InitPlayback runs; while negative, the volume methods use STREAM_VOICE_CALL
   * instead.
   */
  private int stream_type_=-1;
  /**
   * 1920 bytes hold 960 16-bit samples; PlayAudio always reads the whole buffer from position 0.
   */
  private ByteBuffer _playBuffer;
  private byte[] _tempBufPlay;
  final String logTag = "WebRTC AD java";

  WebRtcAudioTrack() {
    try {
      _playBuffer = ByteBuffer.allocateDirect(1920);
	} catch (Exception e) {
      DoLog(e.getMessage());
	}
    _tempBufPlay = new byte[1920]; 
  }

  private int InitPlayback(int sampleRate) {
      AudioBluetoothDevice.getInstance().set_context(_context);

      sample_rate_ = sampleRate;
      int channel = AudioFormat.CHANNEL_OUT_MONO;
      int encoding = AudioFormat.ENCODING_PCM_16BIT;
      // The smallest buffer Android accepts for this rate and format is also used as the track's
      // buffer size.
      playBufSize_=AudioTrack.getMinBufferSize(sampleRate, channel, encoding);


      // Starts the queued-sample count from zero for the new track.
      _bufferedPlaySamples = 0;

      // A second InitPlayback call releases the previous track before building a new one, so two
      // native tracks are never held at once.
      if (_audioTrack!=null) {
          _audioTrack.release();
          _audioTrack = null;
      }
      try {
          // The stream chosen here also decides the mode SetPlayoutSpeaker picks and which stream
          // the volume methods use.
          stream_type_ = AudioManager.STREAM_VOICE_CALL;
          if (common.IsUniqueModel() || common.is_F22P()){
              stream_type_ = AudioManager.STREAM_MUSIC;
          }

          _audioTrack = new AudioTrack(stream_type_, sampleRate, channel, encoding, playBufSize_, AudioTrack.MODE_STREAM);

      } catch (Exception e) {
          DoLog(e.getMessage());
          return -1;
      }
      Log.d(logTag, "new AudioTrack:" + playBufSize_ + "," + stream_type_);
      _audioTrack.getState();
      // The constructor can return a track that failed to initialize, for example on an
      // unsupported rate, so the state is checked and -1 returned.
      if (_audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
          DoLog("play not initialized " + sampleRate);
          return -1;
      }
      if (_audioManager == null) {
			if (_context != null) {
				_audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
			}
      }
      
    // Gives 0 without an AudioManager, otherwise the maximum volume of the chosen stream, which is
    // the top of the range for SetPlayoutVolume.
    if (_audioManager == null) {
        return 0;
	}
    return _audioManager.getStreamMaxVolume(stream_type_);
  }

  private int StartPlayback() {
      try {
          _audioTrack.play();
          // Restores the speaker routing once the Bluetooth audio device closes
          AudioBluetoothDevice.getInstance().start(AudioBluetoothDevice.AUDIO_TRACK,null,new Runnable() {
              @Override
              public void run() {
                  Log.d(logTag,"audio track Bluetooth close listener:"+is_loudspeakerOn_);
                  SetPlayoutSpeaker(is_loudspeakerOn_);
              }
          });
      } catch (IllegalStateException e) {
          e.printStackTrace();
          return -1;
      }

    // Marked as playing only after play() has succeeded.
    _isPlaying = true;
    return 0;
  }

  private int StopPlayback() {
      Log.d(logTag, "StopPlayback");

      // Waits for any PlayAudio call that is still writing; once the track is nulled, later
      // PlayAudio calls return -2.
      _playLock.lock();
      Log.d(logTag, "StopPlayback 1");

      try {
          // flush drops audio that was queued but not yet played.
          if (_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
              try {
                  _audioTrack.stop();
              } catch (IllegalStateException e) {
                  e.printStackTrace();
                  return -1;
              }
              Log.d(logTag, "StopPlayback 2");
              _audioTrack.flush();
          }
          Log.d(logTag, "StopPlayback 3");

          _audioTrack.release();
          _audioTrack = null;
          Log.d(logTag, "StopPlayback 4");
          AudioBluetoothDevice.getInstance().stop(AudioBluetoothDevice.AUDIO_TRACK);
      } finally {
          // Runs in finally, so even when stop() fails and -1 is returned, the lock is freed and
          // the next session raises its thread priority again.
          _doPlayInit = true;
          _playLock.unlock();
      }
      _isPlaying = false;
      Log.d(logTag, "StopPlayback 5");
      return 0;
  }

  private int PlayAudio(int lengthInBytes) {
      _playLock.lock();
      try {
          if (_audioTrack == null) {
              return -2;
          }
          // setThreadPriority affects only the calling thread, so it is applied from inside the
          // write path.
          if (_doPlayInit) {
              try {
                  android.os.Process
                          .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
              } catch (Exception e) {
                  DoLog("Set play thread priority failed: " + e.getMessage());
              }
              _doPlayInit = false;
          }

          // Copies all 1920 bytes, so lengthInBytes must not exceed 1920; the rewind below puts
          // the position back to 0 so the next get does not underflow.
          _playBuffer.get(_tempBufPlay);
          int written = 0;

          written = _audioTrack.write(_tempBufPlay, 0, lengthInBytes);

          ((Buffer) _playBuffer).rewind(); // Reset the position to start of buffer.


          // Example: writing 1920 bytes adds 960 samples; if the head moved from 1000 to 1600, 600
          // are subtracted, leaving 360 more queued than before.
          _bufferedPlaySamples += (written >> 1);
          int playPos = _audioTrack.getPlaybackHeadPosition();
          // The head position restarts when the driver resets it; without this reset the played
          // delta would come out negative.
          if (playPos < _playPosition) {
              _playPosition = 0;
          }  // Wrap or reset by driver
          _bufferedPlaySamples -= (playPos - _playPosition);
          _playPosition = playPos;
          // The counters are already updated, so a short write still counts the bytes that were
          // written before -1 is returned.
          if (written != lengthInBytes) {
              return -1;
          }
      } finally {
          _playLock.unlock();
      }

      return _bufferedPlaySamples;
  }
  private int SetPlayoutSpeaker(boolean loudspeakerOn){
      Log.d(logTag,"SetPlayoutSpeaker:"+loudspeakerOn);
      // While Bluetooth is connected the request is ignored and not stored, so the close listener
      // later reapplies the previous flag.
      if(AudioBluetoothDevice.getInstance().is_connect()){
          return 0;
      }
      is_loudspeakerOn_=loudspeakerOn;
      if (_audioManager == null) {
          if (_context != null) {
              _audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
          }
      }

      if (_audioManager == null) {
          DoLogErr("Could not change audio routing - no audio manager");
          return -1;
      }

      // Normal mode is used only for loudspeaker output on the music stream; every other case
      // switches to communication mode.
      if (loudspeakerOn==true && stream_type_ == AudioManager.STREAM_MUSIC) {
          if (_audioManager.getMode() != AudioManager.MODE_NORMAL) {
              _audioManager.setMode(AudioManager.MODE_NORMAL);
          }
      }  else {
          if (_audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
              _audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
          }
      }
      // On models matched by common.is_9100 only the mode is changed, not the speakerphone.
      if(!common.is_9100()) {
          _audioManager.setSpeakerphoneOn(loudspeakerOn);
      }

      return 0;
  }
    /**
     * Returns 0 after setting the playout stream volume, or -1 when no AudioManager is
     * available. Flags 0 means no volume UI is shown.
     */
    private int SetPlayoutVolume(int level){
        int ret = -1;
        if(_audioManager==null) {
            if (_context != null) {
                _audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
            }
        }
        if(_audioManager!=null) {
            // Before InitPlayback, stream_type_ is -1, so the voice-call stream is set.
            _audioManager.setStreamVolume(stream_type_ >= 0 ? stream_type_ : AudioManager.STREAM_VOICE_CALL,level, 0);
            ret=0;

        }

        return ret;
    }
    /**
     * Returns the playout stream volume, or -1 when no AudioManager is available.
     */
    private int GetPlayoutVolume(){
        int ret = -1;
        if(_audioManager==null) {
            if (_context != null) {
                _audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
            }
        }
        if(_audioManager!=null) {
            // Uses the same stream fallback as SetPlayoutVolume, so a level that is set and then
            // read back refers to the same stream.
            ret=_audioManager.getStreamVolume(stream_type_ >= 0 ? stream_type_ : AudioManager.STREAM_VOICE_CALL);

        }
        return ret;
    }

  private void DoLog(String msg) {
    Log.d(logTag, msg);
  }

  private void DoLogErr(String msg) {
    Log.e(logTag, msg);
  }
}
