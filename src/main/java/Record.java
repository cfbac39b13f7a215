import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A ScoreCard paired with a seat index; only the ScoreCard is written and read, so the index must
 * be restored elsewhere.
 */
public class Record {
   public ScoreCard scoreCard;
   public int       index;

   /**
    * Leaves scoreCard null, so getTotal, writeTo, readFrom and getData need it set first.
    */
   public           Record() {}

   public           Record ( int diceMode, int index ) {
      super();
      this.index = index;
      scoreCard = new ScoreCard ( diceMode );
   }

   public int       getTotal() {
      return scoreCard.getTotal();
   }

   public int       getIndex() {
      return index;
   }

   public void      writeTo ( DataOutputStream stream ) throws IOException {
      scoreCard.write ( stream );
   }

   public void      readFrom ( DataInputStream stream ) throws IOException {
      scoreCard.read ( stream );
   }

   public ScoreCard getData() {
      return scoreCard;
   }
}
