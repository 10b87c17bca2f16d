/*
 * Gathers static helpers for the monitoring code: gzip packing, parsing of speed-test server lists
 * and JSON string arrays, size formatting, hex conversion, a bitwise 64-bit CRC, XOR keystreams,
 * coordinate packing, HTTP fetch wrappers and a record store in app-private files. The static
 * initializer fills two 256-entry tables from the same polynomial and top-bit mask that crc64,
 * checksum and xorWithKeystream use bit by bit, so xorWithTable can work a whole byte per step.
 * Records follow one path: encodeEntry turns a key and value into one Base64 line, writeFile
 * appends it with a newline, readFile returns the whole file, and parseRecords splits the lines,
 * decodes them and groups them by key.
 */
package com.tm.util;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.tm.monitoring.Monitor;
import com.tm.speedtest.SpeedTestServer;

public final class DataUtils {
   /**
    * Start value of the register in crc64 and checksum; -1 sets all 64 bits.
    */
   private static long hashSeed = -1L;
   /**
    * Polynomial XORed in whenever the bit leaving the top of the register calls for a reduction;
    * shared by both CRC methods, both keystreams and the tables.
    */
   private static long crcPolynomial = 4823603603198064275L;
   /**
    * Mask with only bit 63 set, used to test the bit about to be shifted out.
    */
   private static long crcTopBit = Long.MIN_VALUE;
   /**
    * Entry i is the register reached from i in the top byte and zeros below, after eight
    * shift-and-reduce steps.
    */
   private static long[] crcTable = new long[256];
   /**
    * Entry i holds the eight top bits seen during those steps, with the first one in the highest
    * position.
    */
   private static byte[] crc8Table = new byte[256];
   /**
    * Up to two decimals, used by formatSize in DisplayMode.SECOND; the US symbols keep the decimal
    * separator a '.' whatever the device locale.
    */
   private static DecimalFormat decimalFormat;
   private static DecimalFormat integerFormat;
   /**
    * One decimal, used for scaled KB, MB and GB values below 10.
    */
   private static DecimalFormat oneDecimalFormat;
   private static DecimalFormat thousandsFormat;
   private static Boolean cachedFlag = null;

   static {
      // Builds the lookup tables used by xorWithTable
      for(int index = 0; index < 256; ++index) {
         // The index sits in the top byte so the eight steps see its bits most significant first.
         long i = (long)index << 56;
         byte num = 0;

         for(int j = 0; j < 8; ++j) {
            // num shifts left each step and gains a 1 when the top bit was set, recording the
            // reduction pattern; index 0 never reduces, so both tables hold 0 there.
            num = (byte)(num << 1);
            if((i & crcTopBit) != 0L) {
               num = (byte)(num | 1);
               i = i << 1 ^ crcPolynomial;
            } else {
               i <<= 1;
            }
         }

         crcTable[index] = i;
         crc8Table[index] = num;
      }

      decimalFormat = new DecimalFormat("#####.##", new DecimalFormatSymbols(Locale.US));
      integerFormat = new DecimalFormat("###", new DecimalFormatSymbols(Locale.US));
      oneDecimalFormat = new DecimalFormat("##.#", new DecimalFormatSymbols(Locale.US));
      thousandsFormat = new DecimalFormat("#,###");
      cachedFlag = null;
   }

   /**
    * Returns null for null input. Compression errors are swallowed, so the result is whatever
    * bytes had reached the buffer.
    */
   public static byte[] gzipCompress(byte[] data) {
      if(data == null) {
         return null;
      } else {
         // The input length is only a starting capacity; the buffer grows as needed.
         ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
         GZIPOutputStream gzip = null;

         byte[] res;
         try {
            gzip = new GZIPOutputStream(baos);
            gzip.write(data);
            // finish writes the remaining deflate output and the gzip trailer before the bytes are
            // collected.
            gzip.finish();
         } catch (Exception ignored) {
            ;
         } finally {
            if(gzip != null) {
               try {
                  gzip.close();
               } catch (IOException ignored) {
                  ;
               }
            }

            res = baos.toByteArray();

            try {
               baos.close();
            } catch (IOException ignored) {
               ;
            }

         }

         return res;
      }
   }

   /**
    * Inflates a whole gzip buffer in memory. Null input, a bad header, corrupt data or any other
    * exception gives null, and the finally block closes all four streams either way.
    */
   public static byte[] gzipDecompress(byte[] data) {
      if(data == null) {
         return null;
      } else {
         GZIPInputStream gis = null;
         ByteArrayInputStream bais = new ByteArrayInputStream(data);
         // Starts at ten times the input length as a guess at the expansion; the buffer still
         // grows past that.
         ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length * 10);
         BufferedInputStream bis = null;

         byte[] result;
         try {
            bis = new BufferedInputStream(bais);
            gis = new GZIPInputStream(bis);
            byte[] buffer = new byte[10000];

            int len;
            // Reads 10000-byte chunks until read reports no more data.
            while((len = gis.read(buffer)) > 0) {
               baos.write(buffer, 0, len);
            }

            result = baos.toByteArray();
         } catch (Exception ignored) {
            return null;
         } finally {
            if(gis != null) {
               try {
                  gis.close();
               } catch (IOException ignored) {
                  ;
               }
            }

            try {
               bais.close();
            } catch (IOException ignored) {
               ;
            }

            try {
               baos.close();
            } catch (IOException ignored) {
               ;
            }

            if(bis != null) {
               try {
                  bis.close();
               } catch (IOException ignored) {
                  ;
               }
            }

         }

         return result;
      }
   }

   /**
    * Turns "id;name;load;url" strings into servers, one slot per entry in the same order; e.g.
    * "7;alpha;30;u" gives id 7, name "alpha", load 30 and url "u". Null or empty input gives null.
    */
   public static SpeedTestServer[] parseServers(String[] entries) {
      if(entries != null && entries.length != 0) {
         SpeedTestServer[] servers = new SpeedTestServer[entries.length];

         for(int i = 0; i < entries.length; ++i) {
            String[] fields;
            // The limit -1 keeps trailing empty fields, so "7;alpha;;" still splits into four
            // fields, with an empty load.
            if((fields = entries[i].split(";", -1)) != null && fields.length > 0) {
               int length = fields.length;
               int id = 0;
               int load = 0;
               String name = null;
               String url = null;

               try {
                  // id and name are read only when at least two fields exist, so a lone "12"
                  // builds a server with id 0 and a null name and url.
                  if(length > 1) {
                     try {
                        // An unparseable id stays 0, while the name is still taken.
                        id = Integer.parseInt(fields[0]);
                     } catch (Exception ignored) {
                        ;
                     }

                     name = fields[1];
                  }

                  try {
                     // An empty or non-numeric load leaves it at 0.
                     if(length > 2 && fields[2] != null && fields[2].length() > 0) {
                        load = Integer.parseInt(fields[2]);
                     }
                  } catch (Exception ignored) {
                     ;
                  }

                  if(length > 3) {
                     url = fields[3];
                  }

                  // If construction throws, the slot stays null and the exception is logged.
                  servers[i] = new SpeedTestServer(id, name, load, url);
               } catch (Exception ex) {
                  Monitor.logException(ex);
               }
            }
         }

         return servers;
      } else {
         return null;
      }
   }

   /**
    * Returns the named JSON array as strings. It returns the given default when json is null, the
    * key is absent or reading any element fails, so a partly read array is never returned.
    */
   public static String[] getStringArray(JSONObject json, String name, String[] data) {
      String[] res = data;
      if(json != null && json.has(name)) {
         try {
            JSONArray array = json.getJSONArray(name);
            int len = array.length();
            String[] values = new String[len];

            for(int i = 0; i < len; ++i) {
               values[i] = array.getString(i);
            }

            res = values;
         } catch (Exception ignored) {
            ;
         }
      }

      return res;
   }

   /**
    * Returns the SHA-1 of data as 40 lowercase hex characters in ASCII bytes, not the raw 20-byte
    * digest; any failure gives an empty array.
    */
   private static byte[] sha1Hex(byte[] data) {
      byte[] hex;
      try {
         MessageDigest digest = MessageDigest.getInstance("SHA-1");
         digest.update(data);
         byte[] res = digest.digest();
         StringBuilder sb = new StringBuilder(res.length * 2);

         for(int i = 0; i < res.length; ++i) {
            // Pads values below 16 with a leading zero so each byte yields two characters; e.g.
            // 0x0a becomes "0a".
            if((res[i] & 255) < 16) {
               sb.append("0");
            }

            sb.append(Long.toString((long)(res[i] & 255), 16));
         }

         hex = sb.toString().getBytes();
      } catch (Exception ignored) {
         return new byte[0];
      }

      return hex;
   }

   /**
    * The result is lowercase with no leading zeros; negative values show their two's-complement
    * bits, e.g. -1 gives sixteen 'f's.
    */
   public static String toHex(long value) {
      return Long.toHexString(value);
   }

   /**
    * Picks B, KB, MB or GB from the absolute value in powers of 1024 and scales the signed value;
    * e.g. 1536 gives "1.5 KB", 20480 gives "20 KB", 500 gives "500 B" and -2048 gives "-2 KB".
    */
   public static String formatSize(double value, int mode) {
      DataUtils.SizeUnit sizeUnit = DataUtils.SizeUnit.B;
      double size = Math.abs(value);
      if(size < 1024.0D) {
         sizeUnit = DataUtils.SizeUnit.B;
      } else if(size < 1048576.0D) {
         sizeUnit = DataUtils.SizeUnit.KB;
         value /= 1024.0D;
      } else if(size < 1.073741824E9D) {
         sizeUnit = DataUtils.SizeUnit.MB;
         value /= 1048576.0D;
      } else {
         sizeUnit = DataUtils.SizeUnit.GB;
         value /= 1.073741824E9D;
      }

      String res;
      // DisplayMode.SECOND always allows two decimals, e.g. 1.234 MB shows as "1.23 MB"; other
      // modes use one decimal only for scaled values below 10.
      if(mode == DataUtils.DisplayMode.SECOND) {
         res = decimalFormat.format(value);
      } else if(sizeUnit != DataUtils.SizeUnit.B && value < 10.0D) {
         res = oneDecimalFormat.format(value);
      } else {
         res = integerFormat.format(value);
      }

      return res + " " + sizeUnit.name();
   }

   /**
    * Writes value as 4, 8 or 16 hex digits and returns bitmask shifted left by two, with a 2-bit
    * width code (1, 2 or 3) in the low bits. Passing the returned mask back in pushes earlier
    * codes up, and the byte cast keeps the last four. E.g. value 300 with bitmask 1 writes "012c"
    * and returns 5.
    */
   public static byte writeHexValue(Formatter formatter, long value, byte bitmask) {
      if(value < 0L) {
         value = Long.MAX_VALUE;
      }

      byte mask = (byte)(bitmask << 2);
      // Zero writes nothing and leaves code 0.
      if(value > 0L) {
         if(value <= 65535L) {
            mask = (byte)(mask | 1);
            formatter.format("%04x", new Object[]{Long.valueOf(value)});
         } else if(value <= 4294967295L) {
            mask = (byte)(mask | 2);
            formatter.format("%08x", new Object[]{Long.valueOf(value)});
         } else {
            mask = (byte)(mask | 3);
            formatter.format("%016x", new Object[]{Long.valueOf(value)});
         }
      }

      return mask;
   }

   /**
    * Computes a bitwise, most-significant-bit-first 64-bit CRC that starts from hashSeed and
    * applies no final XOR, and returns it as 16 lowercase hex digits. Format 0 reads input as hex,
    * 1 as UTF-8 and any other value as platform-default bytes. Empty input returns the seed,
    * sixteen 'f's.
    */
   public static String crc64(String input, int format) {
      byte[] data;
      if(format == 0) {
         data = hexToBytes(input);
      } else if(format == 1) {
         try {
            data = input.getBytes("utf-8");
         } catch (UnsupportedEncodingException ignored) {
            data = input.getBytes();
         }
      } else {
         data = input.getBytes();
      }

      int length = data.length;
      long crc = hashSeed;
      int end = 0 + length;

      for(int i = 0; i < end; ++i) {
         byte b = data[i];

         for(int bit = 0; bit < 8; ++bit) {
            // Each step compares the next message bit with the bit leaving the top of crc and
            // reduces by the polynomial when the two differ.
            boolean bit1 = (b & 128) != 0;
            b = (byte)(b << 1);
            boolean bit2 = (crc & crcTopBit) != 0L;
            crc <<= 1;
            if(bit1 ^ bit2) {
               crc ^= crcPolynomial;
            }
         }
      }

      return String.format("%016x", new Object[]{Long.valueOf(crc)});
   }

   /**
    * Same CRC as crc64 with format 0, but returned as a long, so crc64(s, 0) equals
    * String.format("%016x", checksum(s)).
    */
   public static long checksum(String input) {
      byte[] data;
      int length = (data = hexToBytes(input)).length;
      long crc = hashSeed;
      int i = 0;

      for(int endx = 0 + length; i < endx; ++i) {
         byte b = data[i];

         for(int j = 0; j < 8; ++j) {
            boolean bit1 = (b & 128) != 0;
            b = (byte)(b << 1);
            boolean bit2 = (crc & crcTopBit) != 0L;
            crc <<= 1;
            if(bit1 ^ bit2) {
               crc ^= crcPolynomial;
            }
         }
      }

      return crc;
   }

   /**
    * Expects an even number of hex digits in either case; each pair makes one byte, high nibble
    * first, e.g. "0aFF" gives {0x0a, (byte) 0xff}.
    */
   private static byte[] hexToBytes(String value) {
      int len;
      byte[] res = new byte[(len = value.length()) / 2];

      for(int i = 0; i < len; i += 2) {
         res[i / 2] = (byte)((Character.digit(value.charAt(i), 16) << 4) + Character.digit(value.charAt(i + 1), 16));
      }

      return res;
   }

   /**
    * Decodes the hex, XORs it with the keystream seeded by key and returns uppercase hex; because
    * it only XORs, the same call with the same key undoes it.
    */
   public static String decryptHex(String value, long key) {
      byte[] data;
      int length = (data = hexToBytes(value)).length;
      xorWithKeystream(data, length, key);
      return bytesToHex(data);
   }

   /**
    * Runs the CRC register from key with no input bits: each byte takes eight shift-and-reduce
    * steps, and the bit leaving the top at each step is collected into a byte that is XORed onto
    * data[i]. Only the first length bytes change, and length must not exceed data.length. The
    * register is local, so every call restarts from key.
    */
   public static void xorWithKeystream(byte[] data, int length, long key) {
      long crc = key;
      int end = 0 + length;

      for(int i = 0; i < end; ++i) {
         byte xor = 0;

         for(int j = 0; j < 8; ++j) {
            boolean flag = (crc & crcTopBit) != 0L;
            if(flag) {
               crc = crc << 1 ^ crcPolynomial;
               xor = (byte)(xor << 1 | (flag?1:0));
            } else {
               crc <<= 1;
               xor = (byte)(xor << 1);
            }
         }

         data[i] ^= xor;
      }

   }

   /**
    * Emits two uppercase digits per byte, high nibble first; null gives null and an empty array an
    * empty string.
    */
   public static String bytesToHex(byte[] bytes) {
      if(bytes == null) {
         return null;
      } else {
         StringBuilder str = new StringBuilder(2 * bytes.length);
         byte[] source = bytes;
         int count = bytes.length;

         for(int index = 0; index < count; ++index) {
            byte b = source[index];
            // Masking with 240 before the shift drops the sign extension, so (byte) 0xff gives
            // "FF".
            str.append("0123456789ABCDEF".charAt((b & 240) >> 4)).append("0123456789ABCDEF".charAt(b & 15));
         }

         return str.toString();
      }
   }

   /**
    * Applies a fixed-seed keystream one byte per step. The top byte of the state picks both table
    * entries: the state shifts by eight bits and takes crcTable's entry, and data takes
    * crc8Table's byte. length is capped at data.length, and the seed resets on each call, so
    * applying it twice restores the data.
    */
   public static void xorWithTable(byte[] data, int length) {
      long crc = -8526607216885045059L;
      int end = Math.min(data.length, 0 + length);

      for(int i = 0; i < end; ++i) {
         // The mask removes the sign bits brought in by the arithmetic shift.
         int idx = (int)(crc >> 56) & 255;
         crc = crc << 8 ^ crcTable[idx];
         data[i] = (byte)(data[i] ^ crc8Table[idx]);
      }

   }

   /**
    * Multiplies each value by 1,000,000 and truncates toward zero, e.g. 52.5 becomes 52500000; lat
    * goes in the low 32 bits and lon in the high 32.
    */
   public static long packCoordinates(double lat, double lon) {
      return packPair((int)(lat * 1000000.0D), (int)(lon * 1000000.0D));
   }

   public static long packPair(int a, int b) {
      // Masking a stops a negative a from sign-extending into the high half; e.g. packPair(-1, 1)
      // is 0x00000001FFFFFFFF.
      return (long)a & 4294967295L | ((long)b & 4294967295L) << 32;
   }

   public static byte[] fetchUrl(String url) {
      // -1 leaves the connect timeout unset.
      return fetchUrlWithTimeout(url, -1);
   }

   /**
    * Performs a GET with no extra query text; any failure is logged and gives an empty array
    * instead of an exception.
    */
   public static byte[] fetchUrlWithTimeout(String url, int timeout) {
      byte[] res;
      try {
         res = HttpRequests.fetchBytes(url, "", timeout);
      } catch (Exception ex) {
         Monitor.logException(ex);
         res = new byte[0];
      }

      return res;
   }

   /**
    * Base64-encodes the default-charset bytes without line breaks, appends "01067" to that text,
    * hashes it with SHA-1, and puts the first 16 hex characters of the hash before the Base64
    * bytes. E.g. 4 input bytes give 8 Base64 bytes and a 24-byte result. If hashing fails, the
    * empty digest makes the copy throw and the result is null.
    */
   public static byte[] encodeWithChecksum(String data) {
      byte[] res = null;
      byte[] base = Base64.encode(data.getBytes(), 2);

      try {
         String ex = new String(base);
         ex = ex + "01067";
         byte[] hash = sha1Hex(ex.getBytes());
         res = new byte[16 + base.length];
         System.arraycopy(hash, 0, res, 0, 16);
         System.arraycopy(base, 0, res, 16, base.length);
      } catch (Exception ignored) {
         ;
      }

      return res;
   }

   /**
    * Joins key, ';' and value, passes the result through PayloadCodec.encrypt and Base64-encodes
    * it without line breaks, so one record fits on one line; returns null on failure. parseRecords
    * splits at the first ';', so a key containing ';' would not come back whole, while the value
    * may contain one.
    */
   public static byte[] encodeEntry(byte[] key, byte[] value) {
      byte[] tmp = new byte[key.length + value.length + 1];
      System.arraycopy(key, 0, tmp, 0, key.length);
      tmp[key.length] = 59;
      System.arraycopy(value, 0, tmp, key.length + 1, value.length);
      byte[] res = null;

      try {
         tmp = PayloadCodec.encrypt(tmp, false);
         res = Base64.encode(tmp, Base64.NO_WRAP);
      } catch (Exception ex) {
         Monitor.logException(ex);
      }

      return res;
   }

   /**
    * Splits data at newline bytes (10), Base64-decodes each line and passes it to
    * PayloadCodec.decrypt, then splits each result at its first ';' into a key and a value. Values
    * sharing a key are appended in order, e.g. records "a;xy" and "a;z" give {a: "xyz"}. Lines
    * that fail are logged and skipped, and null is returned when none decode. data must not be
    * null.
    */
   public static HashMap<String, ByteArrayOutputStream> parseRecords(byte[] data) {
      int length = data.length;
      // Scanning stops at the first newline position that is not positive.
      int end = ByteUtil.indexOfByte(data, 0, (byte)10);
      ArrayList<byte[]> records = new ArrayList<>();

      // Each newline-terminated line is a Base64 block holding one encoded "key;value" record
      for(int pos = 0; end > 0 && pos < length; pos = end + 1, end = ByteUtil.indexOfByte(data, pos, (byte)10)) {
         byte[] chunk = new byte[end - pos];
         System.arraycopy(data, pos, chunk, 0, chunk.length);

         try {
            records.add(PayloadCodec.decrypt(Base64.decode(chunk, Base64.NO_WRAP)));
         } catch (Exception ex) {
            Monitor.logException(ex);
         }
      }

      if(records.isEmpty()) {
         return null;
      } else {
         HashMap<String, ByteArrayOutputStream> result = new HashMap<>();

         for(byte[] e : records) {
            int pos;
            // Skips records where ';' is missing, first or last, so both the key and the value
            // have at least one byte.
            if((pos = ByteUtil.indexOfByte(e, 0, (byte)59)) > 0 && pos + 1 < e.length) {
               // The key bytes are decoded with the platform default charset.
               String key = new String(e, 0, pos);
               int len = e.length - pos - 1;
               ByteArrayOutputStream baos = result.get(key);
               if(baos == null) {
                  baos = new ByteArrayOutputStream();
                  result.put(key, baos);
               }

               try {
                  baos.write(e, pos + 1, len);
               } catch (Exception ex) {
                  Monitor.logException(ex);
               } finally {
                  if(baos != null) {
                     try {
                        // Closing a ByteArrayOutputStream has no effect, so later records with the
                        // same key still append to it.
                        baos.close();
                     } catch (IOException ignored) {
                        ;
                     }
                  }

               }
            }
         }

         return result;
      }
   }

   public static void saveFile(byte[] data, String fileName) {
      writeFile(data, fileName);
   }

   /**
    * Appends data and a newline to the named file in app-private storage, creating the file if
    * needed; errors are logged, not thrown.
    */
   public static void writeFile(byte[] data, String fileName) {
      FileOutputStream fos = null;

      try {
         Context context = Monitor.getContext();
         fos = context.openFileOutput(fileName, Context.MODE_APPEND);
         fos.write(data);
         fos.write(10);
         fos.flush();
      } catch (Exception ex) {
         Monitor.logException(ex);
      } finally {
         if(fos != null) {
            try {
               fos.close();
            } catch (IOException ignored) {
               ;
            }
         }

      }

   }

   /**
    * Returns the whole named file from app-private storage, or an empty array when the file is
    * absent or reading fails; the lines from writeFile keep their newlines, ready for
    * parseRecords.
    */
   public static byte[] readFile(String fileName) {
      Context context = Monitor.getContext();
      FileInputStream fis = null;
      ByteArrayOutputStream baos = null;
      byte[] res = new byte[0];
      byte[] buffer = new byte[1024];

      int read;
      try {
         if(context.getFileStreamPath(fileName).exists()) {
            fis = context.openFileInput(fileName);
            baos = new ByteArrayOutputStream();

            // Stops when read returns 0 or -1.
            for(read = fis.read(buffer); read > 0; read = fis.read(buffer)) {
               baos.write(buffer, 0, read);
            }

            res = baos.toByteArray();
         }
      } catch (Exception ex) {
         Monitor.logException(ex);
      } finally {
         if(fis != null) {
            try {
               fis.close();
            } catch (IOException ignored) {
               ;
            }
         }

         if(baos != null) {
            try {
               baos.close();
            } catch (IOException ignored) {
               ;
            }
         }

      }

      return res;
   }

   /**
    * Namespaces a key as the prefix, an underscore and the key; e.g. key "x" with prefix "p" gives
    * "p_x".
    */
   public static String withAppPrefix(String key) {
      return Monitor.getPrefix() + "_" + key;
   }

   public static enum SizeUnit {
      B,
      KB,
      MB,
      GB
   }

   public static final class ChecksumMode {
      public static final int FIRST = 1;
      public static final int SECOND = 2;
      private static final int[] VALUES = new int[]{1, 2};

      /**
       * Returns a copy so callers cannot change the shared VALUES array.
       */
      public static int[] copyValues() {
         return VALUES.clone();
      }
   }

   /**
    * formatSize checks only for SECOND; any other int gets the default rounding.
    */
   public static final class DisplayMode {
      public static final int FIRST = 1;
      public static final int SECOND = 2;
      private static final int[] VALUES = new int[]{1, 2};
   }
}
