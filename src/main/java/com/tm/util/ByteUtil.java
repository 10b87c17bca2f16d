/*
 * Linear scan returning the first index at or after offset that holds toFind, else -1.
 */
package com.tm.util;

public final class ByteUtil
{
  public static int indexOfByte(byte[] bytes, int offset, byte toFind)
  {
    for (int i = offset; i < bytes.length; i++) {
      if (bytes[i] == toFind) {
        return i;
      }
    }
    return -1;
  }
}
