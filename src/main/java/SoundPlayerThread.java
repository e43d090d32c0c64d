/*
 * Plays game sounds from a background thread that is driven by a small static state machine.
 * Callers post play, stop and load requests through the static request methods, which only set
 * state and the requested sound. The run loop polls and does the actual work. While a request is
 * being handled the state is busy, so a request that arrives meanwhile is parked in nextState and
 * taken up by endRequest, with the latest one winning. Loading builds one Player per sound id from
 * a packed resource, and playback uses channel 0, where a new sound may cut in on the current one
 * by priority.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayerThread extends Thread
{
  /**
   * Ids for which the loader creates no player; requestPlay also refuses 24.
   */
  private static int[] skipIds = {24};
  
  /**
   * Linear scan of skipIds; any unlisted id, including -1, gives false.
   */
  public static boolean isSkipped(int soundId)
  {
    for (int i = 0; i < skipIds.length; i++) {
      if (skipIds[i] == soundId) {
        return true;
      }
    }
    return false;
  }
  
  private boolean running = true;
  
  /**
   * One Player per sound id, indexed by id. It is null until a load request runs, and entries stay
   * null for skipped or failed sounds.
   */
  private static Player[] players;
  
  /**
   * Drops every Player reference but keeps the array itself, so isLoaded still reports true
   * afterwards and requestPlay ignores each id.
   */
  public static void clearPlayers()
  {
    for (int i = 0; i < players.length; i++) {
      players[i] = null;
    }
    System.gc();
  }
  
  /**
   * Only sizes activePlayers and bounds the loop in stopAll.
   */
  private static int channelCount = 3;
  private static Player[] activePlayers;
  
  /**
   * Unlike isPlaying, this guards against -1 and an unloaded array, so it can be called before
   * loading.
   */
  public static boolean isStarted(int soundId)
  {
    if ((soundId == -1) || (players == null) || (players[soundId] == null)) {
      return false;
    }
    if (players[soundId].getState() == Player.STARTED) {
      return true;
    }
    return false;
  }
  

  /**
   * Holds the id of the sound last started, or -1.
   */
  private static int lastSound = -1;
  
  // 0 = idle, 1 = play, 2 = stop, 3 = busy, 4 = load
  private static int state = 0;
  /**
   * A request posted while state is busy (3), or -1 when none waits. Only one is held, so a later
   * request replaces an earlier one.
   */
  private static int nextState = -1;
  
  private static void setState(int newState)
  {
    // while busy a request waits in nextState for endRequest; only a reset to idle is taken at once
    if ((state != 3) || (newState == 0))
    {
      state = newState;
      nextState = -1;
    }
    else
    {
      nextState = newState;
    }
  }
  
  private static int requestCount = 0;
  private static int finishCount = 0;
  
  private static void beginRequest()
  {
    requestCount += 1;
    setState(3);
  }
  
  /**
   * Reads the parked request before setState(0) clears it, then applies it, but a parked busy
   * value is discarded. For example, a stop posted during a play leaves nextState at 2, so the
   * next pass runs the stop.
   */
  private static void endRequest()
  {
    finishCount += 1;
    int s = nextState;
    setState(0);
    if ((s != -1) && (s != 3))
    {
      setState(s);
    }
  }
  
  /**
   * Time of the last successful start; together with minIntervalMs it throttles starts.
   */
  private static long lastStartTime = 0L;
  private static int requestedSound = -1;
  private static int requestedChannel = -1;
  private static int loopCount = 1;
  /**
   * Last error text per sound id, written by stopChannel under the id that was playing.
   */
  private static String[] errorLog = new String[25];
  
  /**
   * Only records the request, and the worker starts it on a later pass; tag and param are not
   * read. A call made during busy overwrites requestedSound at once, while the play itself waits
   * in nextState.
   */
  public static void requestPlay(int soundId, int loops, String tag, int param)
  {
    if (players[soundId] == null)
    {
      return;
    }
    if (soundId == 24)
    {
      return;
    }
    
    requestedSound = soundId;
    loopCount = loops;
    requestedChannel = 0;
    

    setState(1);
  }
  
  /**
   * True once a load request has filled players and the worker is no longer busy with it.
   */
  public static boolean isLoaded()
  {
    return (players != null) && (state != 4) && (state != 3);
  }
  
  public static void requestStop()
  {
    setState(2);
  }
  
  /**
   * first and second are ignored, because the worker reads the whole sound pack.
   */
  public static void requestLoad(int first, int second)
  {
    setState(4);
  }
  
  public static boolean isPlaying(int soundId)
  {
    if ((players[soundId] != null) && (players[soundId].getState() == Player.STARTED))
    {

      return true;
    }
    return false;
  }
    /**
     * Stops both channel slots with force, so even sound 13 is cut. Clearing requestedSound means
     * a play still queued finds no sound and does nothing.
     */
    public static void stopAll()
  {
    for (int i = 0; i < channelCount - 1; i++) {
      stopChannel(i, true);
    }
    lastSound = -1;
    
    requestedSound = -1;
  }
  
  /**
   * Without force, a playing sound 13 is left running. Stop and deallocate errors are caught
   * separately, so deallocate is still tried after a failed stop.
   */
  private static void stopChannel(int id, boolean force)
  {
    if (activePlayers[id] == null) return;
    if ((lastSound == 13) && (!force)) {
      return;
    }
    try
    {
      if (activePlayers[id].getState() == Player.STARTED) {
        activePlayers[id].stop();
      }
    } catch (Exception e) {
      errorLog[lastSound] = ("1 " + e.toString());
    }
    try {
      activePlayers[id].deallocate();
    } catch (Exception e) {
      errorLog[lastSound] = (errorLog[lastSound] + " 2 " + e.toString());
    }
    
    lastSound = -1;
  }
  
  /**
   * Starts closer together than this many milliseconds are dropped, not delayed.
   */
  private static int minIntervalMs = 100;
  
  /**
   * Priority per sound id, where a lower number wins; the cut-in rules in run read it.
   */
  private static int[] priorities = { 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 };
  
  /**
   * Ends run at the top of its next pass; any sound already playing keeps playing.
   */
  public final void shutdown()
  {
    running = false;
  }
  
  public final void run()
  {
    for (;;)
    {
      if (!running) return;
      try
      {
        // While paused, channel 0 is stopped (unless it plays sound 13) and no request is handled,
        // so requests wait in state.
        if (GameCanvas.soundPaused) {
          stopChannel(0, false);
          Thread.sleep(700L);
        }
        else {
          switch (state)
          {
          case 1: 
          {
            beginRequest();
            int i = requestedChannel;
            
            // Each break play drops this request: endRequest still runs and the state returns to
            // idle unless another request was parked, and requestedSound is kept.
            play: {
              int sound = requestedSound;
              if (sound < 0) {
                break play;
              }
              // For example, a request 60 ms after the last start is dropped, since 60 < 100.
              if (System.currentTimeMillis() - lastStartTime < minIntervalMs) {
                break play;
              }
              if (activePlayers[i] != null) {
                if ((activePlayers[i].getState() == Player.STARTED)) {
                  if ((sound == lastSound)) break play;
                  // Cut-in rules: sound 0 (priority 1) over sound 7 (priority 3) stops 7, while
                  // sound 11 (4) over 7 (3) is dropped. Sounds 18 to 20 always cut in, and sound
                  // 10 cuts in over any id above 6, such as 8 of equal priority. If lastSound is
                  // -1, nothing is stopped and the new player starts anyway.
                  if ((lastSound != -1))
                    if ((priorities[sound] < priorities[lastSound]))
                      stopChannel(i, false);
                    else if (((sound >= 18) && (sound <= 20)) || (((sound == 10) && (lastSound > 6)))) {
                      stopChannel(i, false);
                    }
                    else {
                      break play;
                    }
                } else {
                  // A finished or stopped player of another sound is deallocated with force; the
                  // same sound's player is reused as is.
                  if (sound != lastSound) {
                    stopChannel(i, true);
                  }
                }
              }
              activePlayers[i] = players[sound];
              try
              {
                // realize and prefetch run only from their matching states, so an already
                // prefetched player goes straight to start.
                if (Player.UNREALIZED == activePlayers[i].getState()) {
                  activePlayers[i].realize();
                }
                
                if (Player.REALIZED == activePlayers[i].getState()) {
                  activePlayers[i].prefetch();
                }
                
                // setLoopCount rejects 0 and takes -1 as endless, so a count of 0 plays once.
                if (loopCount == 0) {
                  loopCount = 1;
                }
                
                activePlayers[i].setLoopCount(loopCount);
                
                activePlayers[i].start();
                
                lastStartTime = System.currentTimeMillis();
              }
              catch (Exception e) {}
              
              // Recorded even if the start threw, so later cut-in checks judge against this sound.
              lastSound = sound;
              

              // keep the request if a new one arrived meanwhile
              if ((nextState != 1) || ((nextState == 1) && (requestedSound == sound)))
              {

                requestedSound = -1;
                loopCount = 1;
              }
            }
            endRequest();
            break;
          }
          case 2: 
            beginRequest();
            
            // Stops channel 0 without force, so a playing sound 13 goes on; the canvas is told in
            // any case once sounds are loaded.
            if (players != null) {
              stopChannel(0, false);
              GameCanvas.onSoundStopped();
            }
            
            endRequest();
            break;
          // Only the worker sets busy, and it clears it within the same pass. Seeing busy here
          // means an exception skipped endRequest, so this resets to idle and drops any parked
          // request.
          case 3: 
            state = 0;
            nextState = -1;
            break;
          case 4: 
          {
            beginRequest();
            
            // "/s": entry count, offset table, then the sound data in order
            DataInputStream inputStream = null;
            try {
              // Read through this class: since Java 9 String.class finds only its own module's
              // resources. The leading slash makes the path absolute.
              inputStream = new DataInputStream(SoundPlayerThread.class.getResourceAsStream("/s"));
              
              byte[] header = new byte[4];
              inputStream.readFully(header);
              int count;
              // Four bytes per offset. The table holds count entries but only count - 1 sounds,
              // since entry i + 1 marks the end of sound i. For example, offsets 0, 500, 900 give
              // two sounds of 500 and 400 bytes.
              byte[] offsets = new byte[(count = Util.readInt(header, 0)) << 2];
              

              inputStream.readFully(offsets, 0, count << 2);
              count--;
              
              // Fixed at 25 slots, the range of sound ids, whatever count says.
              players = new Player[25];
              
              for (int index = 0; index < count; index++) {
                if (!isSkipped(index))
                {
                  int size;
                  byte[] data = new byte[size = Util.readInt(offsets, index + 1 << 2) - Util.readInt(offsets, index << 2)];
                  

                  inputStream.readFully(data, 0, size);
                  
                  String mimeType = "audio/mp3";
                  // MIDI ids get audio/midi; all others are taken as MP3.
                  if (isMidi(index)) {
                    mimeType = "audio/midi";
                  }
                  if ((index != 24) && (!isSkipped(index)))
                  {
                    ByteArrayInputStream dataStream = new ByteArrayInputStream(data);
                    
                    players[index] = Manager.createPlayer(dataStream, mimeType);
                    

                    // Realized here so the play path only needs prefetch. Any exception ends the
                    // whole load and leaves later ids null.
                    players[index].realize();
                    
                    dataStream.close();
                  }
                }
              }
            }
            catch (Exception e) {}finally
            {
              if (inputStream != null) {
                try {
                  inputStream.close();
                }
                catch (Exception e) {}
              }
            }
            
            try
            {
              // If sound 0 did not load, it is built from the MIDI resource /m5, read into a
              // 14000-byte buffer and prefetched.
              if (players[0] == null) {
                try {
                  byte[] fallbackData = new byte[14000];
                  
                  Util.loadResource("/m5", fallbackData);
                  
                  ByteArrayInputStream dataStream = new ByteArrayInputStream(fallbackData);
                  
                  players[0] = Manager.createPlayer(dataStream, "audio/midi");
                  
                  players[0].realize();
                  players[0].prefetch();
                  
                  dataStream.close();
                } catch (Exception e) {}
              }
            }
            catch (Exception e) {}
            
            endRequest();
            break;
          }
          default:
            break;
          }
          
          // Poll interval, so a request waits up to about 70 ms before it is handled.
          Thread.sleep(70L);
        }
      } catch (Exception e) {}
    }
  }
  
  static
  {
    int[] typeTable = { 1, 1, 1, 
      0, 1, 1, 4, 4, 4, 
      4, 3, 3, 3, 1, 1, 
      1, 3, 2, 2, 2, 
      2, 0, 0, 0, 0 };
    

    long[] timeTable = { Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE };
    
    // Assigned here, before any static method can run, so the worker always finds the two slots
    // allocated.
    activePlayers = new Player[channelCount - 1];
    
    short[] indexAdjust = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
    short[] stepSizes = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73,
      80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544,
      598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
      3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
      15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
  }
  
  /**
   * Ids 0 to 6, 12 to 14 and 18 to 20 are MIDI; the loader uses this to pick the MIME type.
   */
  public static boolean isMidi(int soundId)
  {
    return ((soundId >= 0) && (soundId <= 6)) || (soundId == 12) || (soundId == 13) || (soundId == 14) || (soundId == 18) || (soundId == 19) || (soundId == 20);
  }
}
