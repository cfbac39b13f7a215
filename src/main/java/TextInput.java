/*
 * Provides multi-tap keypad text entry, drawn as one line centred on x = 64. handleKey turns the
 * back key, '*', '#', digits and two cursor codes into edits. typeKey inserts a pending character
 * at the cursor, and each further press of the same key replaces it with the next character in
 * that key's cycle. The pending character sits at text[cursor] while composing is true, and
 * committing it moves the cursor one past it. That happens when another digit is typed, when tick
 * finds a second has passed, or, without moving the cursor, when a cursor key is pressed.
 */
import javax.microedition.lcdui.Graphics;

public class TextInput {
   private char[][] keyMap;
   public int[] bounds;
   public boolean drawFrame;
   public int frameColor = 16777215;
   private int backKey;
   private int lastKey;
   private boolean composing;
   private int cursor;
   private int maxLength;
   private int tapIndex;
   private long lastKeyTime;
   private int cursorOffset = 0;
   private long lastRepaintTime = 0;
   private long lastBlinkTime = 0;
   public boolean blinkOn = false;
   private StringBuffer text;
   private Object[] font;

   /**
    * defaultText must not be null. font and text are set before setText runs, because setText
    * fills the buffer and measures with the font.
    */
   public TextInput ( int maxLength, String defaultText, boolean letters, int backKey, Object[] font, int centerX, int y, int offsetY ) {
      super();
      this.backKey = backKey;
      this.cursor = 0;
      this.composing = false;
      this.maxLength = maxLength;
      this.tapIndex = 0;
      this.text = new StringBuffer ( this.maxLength );
      this.font = font;
      if ( defaultText.length() > 0 )
         setText ( defaultText );
      // Characters cycled through by each keypad key; '*' and '#' have none.
      if ( letters == true ) {
         char ac[][] = {
            {
               '0'
            }, {
               '1'
            }, {
               'A', 'B', 'C', '2'
            }, {
               'D', 'E', 'F', '3'
            }, {
               'G', 'H', 'I', '4'
            }, {
               'J', 'K', 'L', '5'
            }, {
               'M', 'N', 'O', '6'
            }, {
               'P', 'Q', 'R', 'S', '7'
            }, {
               'T', 'U', 'V', '8'
            }, {
               'W', 'X', 'Y', 'Z', '9'
            }, null, null
         };
         this.keyMap = ac;
      }
      else {
         char ac1[][] = {
            {
               '0'
            }, {
               '1'
            }, {
               '2'
            }, {
               '3'
            }, {
               '4'
            }, {
               '5'
            }, {
               '6'
            }, {
               '7'
            }, {
               '8'
            }, {
               '9'
            }, null, null
         };
         this.keyMap = ac1;
      }
      this.bounds = new int[4];
      // The box fits maxLength + 1 widths of "W", centred on x = centerX; with a "W" 6 wide and
      // maxLength 9, it is 60 wide and starts at centerX - 30.
      this.bounds[0] = centerX - GameCanvas.measureText ( this.font, "W" ) * ( maxLength + 1 ) / 2;
      this.bounds[1] = y + offsetY;
      this.bounds[2] = GameCanvas.measureText ( this.font, "W" ) * ( maxLength + 1 );
      this.bounds[3] = GameCanvas.getSequenceLength ( this.font );
      this.lastKeyTime = System.currentTimeMillis();
   }

   /**
    * Returns false and changes nothing for '*' and '#', whose rows are null. Pressing key 2 three
    * times gives 'A', then 'B' in its place, then 'C'. The fourth press gives '2', and the fifth
    * wraps back to 'A' through the modulo on tapIndex.
    */
   private boolean typeKey ( int i ) {
      boolean flag = false;
      if ( this.keyMap[i] != null ) {
         if ( this.composing == true ) {
            // A different key commits the pending character by stepping past it, never beyond
            // maxLength.
            if ( i != this.lastKey ) {
               if ( this.cursor < this.maxLength )
                  this.cursor += 1;
               this.composing = false;
               this.tapIndex = 0;
            }
            else
               this.text.delete ( this.cursor, this.cursor + 1 );
         }
         // With a full buffer nothing is inserted, but the key still counts as handled. A repeat
         // of the same key still fits because its pending character was just deleted.
         if ( this.text.length() < this.maxLength ) {
            char at[] = this.keyMap[i];
            int k = this.tapIndex;
            this.tapIndex = k + 1;
            this.text.insert ( this.cursor, at[k % this.keyMap[i].length] );
            this.lastKey = i;
            this.composing = true;
            this.lastKeyTime = System.currentTimeMillis();
         }
         flag = true;
      }
      this.cursorOffset = this.cursor > 0 ? GameCanvas.measureText ( this.font, this.text.toString().substring ( 0, this.cursor ) ) : 0;
      return flag;
   }

   public void draw ( Graphics graphics ) {
      if ( this.drawFrame == true ) {
         graphics.setColor ( this.frameColor );
         GameCanvas.drawFrameRect ( graphics, this.bounds );
      }
      // Anchor 20 is TOP | LEFT, so this x is the left edge that centres the text's width on 64.
      GameCanvas.drawText ( graphics, this.font, this.text.toString(), 64 - GameCanvas.measureText ( this.font, this.text.toString() ) / 2, this.bounds[1], 20 );
      // The blinking bar is drawn only in the call where 500 ms have passed and blinkOn was still
      // true before the flip, and never while composing.
      if ( System.currentTimeMillis() - this.lastBlinkTime > 500L ) {
         this.lastBlinkTime = System.currentTimeMillis();
         if ( this.blinkOn == true && this.composing == false )
            GameCanvas.drawText ( graphics, this.font, "I", 64 - GameCanvas.measureText ( this.font, this.text.toString() ) / 2 + this.cursorOffset, this.bounds[1], 20 );
         this.blinkOn = !this.blinkOn;
      }
      // While composing, a bar goes after the pending character, at the width of the text up to
      // cursor + 1.
      if ( this.composing == true )
         GameCanvas.drawText ( graphics, this.font, "I", 64 - GameCanvas.measureText ( this.font, this.text.toString() ) / 2 + GameCanvas.measureText ( this.font, this.text.toString().substring ( 0, this.cursor + 1 ) ), this.bounds[1], 20 );
   }

   public boolean isEmpty() {
      // A pending character already counts as text.
      return getText().length() == 0; }

   public String getText() {
      return text.toString();
   }

   public boolean handleKey ( int key_code ) {
      boolean flag = false;
      if ( key_code == this.backKey ) {
         // A pending character is first committed and then deleted, so back removes it. Otherwise
         // back deletes the character before the cursor: "AB" with cursor 2 becomes "A" with
         // cursor 1.
         if ( this.composing == true ) {
            this.composing = false;
            this.tapIndex = 0;
            this.cursor += 1;
         }
         if ( this.cursor > 0 ) {
            this.cursor -= 1;
            this.text.deleteCharAt ( this.cursor );
            flag = true;
         }
      }
      else if ( key_code == 42 ) {
         flag = typeKey ( 10 );
      }
      else if ( key_code == 35 ) {
         flag = typeKey ( 11 );
      }
      else if ( key_code >= 48 && key_code <= 57 ) {
         flag = typeKey ( key_code - 48 );
      }
      // Codes 2 and 5 move the cursor left and right.
      else if ( key_code == 2 ) {
         // With a pending character the cursor does not move, so the character is committed and
         // the cursor ends up just before it.
         if ( this.composing == false && this.cursor > 0 )
            this.cursor -= 1;
         this.tapIndex = 0;
         flag = true;
         this.composing = false;
      }
      else if ( key_code == 5 ) {
         if ( this.cursor + 1 <= this.maxLength && this.cursor < this.text.length() )
            this.cursor += 1;
         this.tapIndex = 0;
         flag = true;
         this.composing = false;
      }
      this.cursorOffset = this.cursor > 0 ? GameCanvas.measureText ( this.font, this.text.toString().substring ( 0, this.cursor ) ) : 0;
      return flag;
   }

   public void tick ( long frameTime ) {
      // The pending character is committed once more than a second has passed since it was last
      // typed.
      if ( this.composing == true && System.currentTimeMillis() - this.lastKeyTime > 1000L ) {
         this.cursor += 1;
         this.composing = false;
         this.tapIndex = 0;
         this.lastKeyTime = System.currentTimeMillis();
      }
      // Every 500 ms of frameTime, a strip 128 wide at the box's y and height is passed to
      // GameCanvas.resetArea.
      if ( frameTime - this.lastRepaintTime > 500L ) {
         this.lastRepaintTime = frameTime;
         GameCanvas.resetArea ( 0, this.bounds[1], 128, this.bounds[3] );
      }
      this.cursorOffset = this.cursor > 0 ? GameCanvas.measureText ( this.font, this.text.toString().substring ( 0, this.cursor ) ) : 0;
   }

   public void setText ( String str ) {
      // Clears the whole buffer and drops a pending character; str itself is not cut to maxLength.
      this.text.delete ( 0, this.text.length() );
      this.text.append ( str );
      this.cursor = this.text.length();
      this.composing = false;
      this.tapIndex = 0;
      // Here cursor equals the length of str, so the offset is the width of the whole string.
      this.cursorOffset = this.cursor > 0 ? GameCanvas.measureText ( this.font, str.toString().substring ( 0, this.cursor ) ) : 0;
   }
}
