/*
 * Plays sounds registered through addSound, keeping at most one media player open at a time, and
 * triggers device vibration. The static sounds and players vectors are index-aligned: slot i of
 * players holds the Player made for sound i, or null. play stops and then closes every open player
 * before creating a new one from the stored bytes. The listener deallocates players that end or
 * stop while prefetched. While setPaused has paused playback, stop and therefore stopAll return
 * without doing anything.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class SoundPlayer implements PlayerListener {
   private boolean soundEnabled = true;
   private boolean vibrateEnabled = true;

   private boolean paused = false;

   private static long vibrateEndTime;

   public static Vector sounds = new Vector(3);
   public static Vector players = new Vector(3);


   /**
    * Option 0 switches sound and option 1 switches vibration; any other option is ignored. These
    * flags belong to each instance, while the sound vectors are shared by all instances.
    */
   public void setOption ( int i, boolean b ) {
      if ( i == 0 )
         soundEnabled = b;
      else if ( i == 1 )
         vibrateEnabled = b;
   }

   /**
    * Each entry is {bytes, content type, Short 100}, and a null goes into players at the same
    * position so both vectors keep the same length. The first sound added returns 0, the next 1,
    * and a failure returns -1.
    */
   public int addSound ( byte[] data, String type ) {
      int ret = -1;
      try {
         Object[] obs = new Object[3];
         obs[0] = data;
         obs[1] = type;
         obs[2] = new Short ( (short) 100 );
         sounds.addElement ( obs );
         players.addElement ( null );
         ret = sounds.size() - 1;
      }
      catch ( Throwable th ) { ret = -1; }
      return ret;
   }

   public void play ( int index, int loops, int volume ) {
      if ( soundEnabled == false )
         return;

      if ( !isLoaded ( index ) )
         return;

      try {
         // While paused, stop returns early, so this call stops nothing then.
         stopAll();
         Object o = sounds.elementAt ( index );

         if ( o instanceof Long ) {
            // A tone entry packs the note in the high word and the duration in the low word.
            long freq = ( ( Long ) o ).longValue();
            Manager.playTone ( (int) ( freq >>> 32 ), (int) ( freq & 0xFFFFFFFF ), 300 );
         }
         else {
            // Closing every player before creating one means only the player for this sound stays
            // open.
            cleanup();
            Object[] obs = ( (Object[]) sounds.elementAt ( index ) );
            Player p = Manager.createPlayer ( new ByteArrayInputStream ( ( byte[] ) obs[0] ), ( ( String )obs[1] ) );
            // The player is stored as soon as it exists, so a failure in realize, prefetch,
            // setLoopCount or start still lets the catch close it.
            players.setElementAt ( p, index );
            p.realize();
            p.prefetch();
            p.addPlayerListener ( this );
            p.setLoopCount ( loops );
            p.start();
         }
      }
      catch ( Throwable th ) {
         cleanup();
      }
      return;
   }

   public void stop ( int index ) {
      // Only a player in the STARTED state is stopped; it stays in players, so isPlaying and
      // closePlayer still reach it.
      if ( isLoaded ( index ) == false || paused == true )
         return;

      if ( isPlaying ( index ) == false )
         return;

      Player p = ( Player ) players.elementAt ( index );

      try {
         if ( p.getState() == Player.STARTED )
            p.stop();
      }
      catch ( Throwable event ) {
         cleanup();
      }
   }

   public boolean isPlaying ( int index ) {
      if ( isLoaded ( index ) == false )
         return false;

      if ( players.elementAt ( index ) != null && ( ( Player ) players.elementAt ( index ) ).getState() == Player.STARTED )
         return true;
      return false;
   }

   public void stopAll() {
      for ( int i = 0; i < players.size(); i += 1 )
         stop ( i );
   }

   /**
    * Afterwards every index returned so far is invalid, and the next addSound returns 0 again.
    */
   public void releaseAll() {
      for ( int i = 0; i < players.size(); i += 1 )
         closePlayer ( i );
      sounds.removeAllElements();
      players.removeAllElements();
   }

   public void vibrate ( int frequency, int duration, MIDlet midlet ) {
      if ( vibrateEnabled == false )
         return;

      Display.getDisplay ( midlet ).vibrate ( duration );
      vibrateEndTime = System.currentTimeMillis() + duration;
   }

   public void stopEffects() {
      // A zero-length vibration ends the one that is running.
      Display.getDisplay ( GameMidlet.instance ).vibrate ( 0 );
   }

   private void cleanup() {
      for ( int i = 0; i < players.size(); i += 1 )
         closePlayer ( i );
      System.gc();
   }

   private void closePlayer ( int index ) {
      if ( isLoaded ( index ) == false )
         return;

      Player p = ( Player ) players.elementAt ( index );
      if ( p != null ) {
         p.close();
         players.setElementAt ( null, index );
      }
   }

   /**
    * An index counts as loaded when it lies inside both vectors and its sound entry or player is
    * present. addSound never stores a null entry, so each index it returned stays loaded until
    * releaseAll.
    */
   private boolean isLoaded ( int index ) {
      if ( index < 0 || index >= players.size() || index >= sounds.size() )
         return false;
      if ( players.elementAt ( index ) == null && sounds.elementAt ( index ) == null )
         return false;
      return true;
   }

   public void playerUpdate ( Player p, String event, Object arg ) {
      // A player that ended or was stopped while PREFETCHED drops back to REALIZED and frees its
      // acquired resources, but it stays in players so closePlayer can still close it.
      if ( ( event == END_OF_MEDIA || event == STOPPED ) && p.getState() == Player.PREFETCHED )
         p.deallocate();
   }

   // State 2 pauses the sounds, state 3 resumes them; other states change nothing.
   public void setPaused ( int state ) {
      switch ( state ) {
         case 2:
            paused = true;
            break;
         case 3:
            paused = false;
            break;
         default:
            break;
      }
   }
}
