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
    int l;
    
    l=0;
    // Reads again whenever a chunk held only NULs, so a 0 is never returned for a non-empty
    // request while data remains.
    while (l==0) {
      int j=this.In.read(cbuf, off, len);
      if (j==-1) return -1;
      
      l=0;
      for (i=0; i<j; i++)
        if (cbuf[off+i]!=0)
          cbuf[off+l++]=cbuf[off+i];
    }
    return l;
  }

  public void close() throws IOException {
    this.In.close();
  }
}
