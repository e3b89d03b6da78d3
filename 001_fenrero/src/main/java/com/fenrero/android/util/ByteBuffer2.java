package com.fenrero.android.util;

/**
 * Growable byte buffer with a single cursor, readPosition, that also serves as the write position;
 * limit bounds reads. While writing (before flip() and after compact()) nothing bounds the cursor,
 * so a writer may reserve room ahead of the last written byte and patch it afterwards.
 */
public final class ByteBuffer2 {
   private int limit;
   private int readPosition;
   private int markPosition;
   
   private final Object lock;

   private byte[] buffer;

   public ByteBuffer2() {
      this.readPosition = this.markPosition = 0;
      this.limit = Integer.MAX_VALUE;
      this.buffer = new byte[1024];
      this.lock = new Object();
   }

   private ByteBuffer2(byte[] data) {
      this.readPosition = this.markPosition = 0;
      this.limit = data.length;
      this.buffer = data;
      this.lock = new Object();
   }

   /**
    * Switches from writing to reading: what was written becomes readable from the start.
    */
   public final void flip() {
      synchronized (this.lock) {
         this.limit = this.readPosition;
         this.readPosition = 0;
      }
   }

   /**
    * Moves the unread bytes to the front. It must read remaining() before limit is reset, because
    * setReadPosition clamps against the old limit.
    */
   public final void compact() {
      synchronized (this.lock) {
         System.arraycopy(this.buffer, this.readPosition, this.buffer, 0, this.remaining());
         this.setReadPosition(this.remaining());
         this.limit = Integer.MAX_VALUE;
      }
   }

   public final int remaining() {
      synchronized (this.lock) {
         return this.limit - this.readPosition;
      }
   }

   public final int read(byte[] dst) {
      synchronized (this.lock) {
         // Copies at most remaining() bytes; a shorter count returned means the buffer ran dry.
         int len2use = dst.length > this.remaining()?this.remaining():dst.length;
         System.arraycopy(this.buffer, this.readPosition, dst, 0, len2use);
         this.readPosition += len2use;
         return len2use;
      }
   }

   public final void write(byte[] data) {
      this.writeBytes(data, data.length);
   }

   public final void writeBytes(byte[] data, int count) {
      synchronized (this.lock) {
         // Grows to exactly the needed size, so repeated small writes each reallocate; bytes past
         // readPosition are dropped, and a gap left by reserving room ahead is zero-filled.
         if (this.readPosition + count > this.buffer.length) {
            byte[] remaining = new byte[this.readPosition + count];
            System.arraycopy(this.buffer, 0, remaining, 0, Math.min(this.readPosition, this.buffer.length));
            this.buffer = remaining;
         }

         System.arraycopy(data, 0, this.buffer, this.readPosition, count);
         this.readPosition += count;
      }
   }

   public final byte readByte() {
      synchronized (this.lock) {
         // Returns -1 when empty, which cannot be told apart from a stored 0xFF byte.
         return this.readPosition < this.limit?this.buffer[this.readPosition++]:-1;
      }
   }

   public final byte[] getBuffer() {
      return this.buffer;
   }

   /**
    * mark and reset take no lock, unlike the other cursor moves.
    */
   public final void mark() {
      this.markPosition = this.readPosition;
   }

   public final void reset() {
      this.readPosition = this.markPosition;
   }

   public final int getReadPosition() {
      return this.readPosition;
   }

   public final void setReadPosition(int readPosition) {
      synchronized (this.lock) {
         if (readPosition < this.limit) {
            this.readPosition = readPosition;
         } else {
            this.readPosition = this.limit;
         }

      }
   }

   /**
    * Wraps without copying, so later changes to the array show in the buffer.
    */
   public static ByteBuffer2 wrap(byte[] datas) {
      return new ByteBuffer2(datas);
   }
}
