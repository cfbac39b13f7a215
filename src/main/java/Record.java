import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A ScoreCard paired with a value; only the ScoreCard is written and read, so value must be
 * restored elsewhere.
 */
public class Record {
   public ScoreCard data;
   public int       value;

   /**
    * Leaves data null, so getSize, writeTo, readFrom and getData need data set first.
    */
   public           Record() {}

   public           Record ( int max_list_len, int value ) {
      super();
      this.value = value;
      data = new ScoreCard ( max_list_len );
   }

   public int       getSize() {
      return data.getTotal();
   }

   public int       getIndex() {
      return value;
   }

   public void      writeTo ( DataOutputStream stream ) throws IOException {
      data.write ( stream );
   }

   public void      readFrom ( DataInputStream stream ) throws IOException {
      data.read ( stream );
   }

   public ScoreCard getData() {
      return data;
   }
}
