/*
 * Filters a character stream by compacting each chunk read from the wrapped reader in place; the
 * wrapped reader is also the lock and is closed by close.
 */
package de.albetia.diplomacy.game;

import java.io.IOException;
import java.io.Reader;

// Reader that drops all NUL characters read from the underlying reader
class RemoveZeroReader extends Reader {
  private Reader In;
  
  public RemoveZeroReader(Reader in) {
    super(in);
    this.In=in;
  }

  public int read(char[] cbuf, int off, int len) throws IOException {
    int i;
    int kept;
    
    kept=0;
    // Reads again while a chunk held only NULs, so a read never returns 0 for nonzero len, while
    // end of stream still passes through as -1.
    while (kept==0) {
      int count=this.In.read(cbuf, off, len);
      if (count==-1) return -1;
      
      kept=0;
      // Shifts the kept characters left in place: for example 'a', NUL, 'b' becomes 'a', 'b' with
      // kept=2.
      for (i=0; i<count; i++)
        if (cbuf[off+i]!=0)
          cbuf[off+kept++]=cbuf[off+i];
    }
    return kept;
  }

  public void close() throws IOException {
    this.In.close();
  }
}
