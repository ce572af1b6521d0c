/**
 * Integer math helpers built on two lazily filled tables: a square-root table that sqrt scales and
 * refines, and a 1024-step wave table of amplitude 1023 read by sin, cos and atan2. sin and cos
 * need initTables to have run, while sqrt, and atan2 through it, fill the tables on demand. Color
 * blending and the distance estimate use no tables.
 */
public final class MathUtil {

   /**
    * Entry i holds floor(sqrt(i * 256)), the root of i with four fraction bits; entry 2 holds 22,
    * since 22 squared is 484 and 23 squared 529 exceeds 512.
    */
   private static short[] sqrtTable;

   /**
    * One full turn in 1024 steps: 1023 at index 0, 0 at 256, -1023 at 512 and 0 at 768, falling
    * across 0 to 512.
    */
   private static short[] sinTable;

   public static final void initTables() {
      if (sqrtTable == null) {
         sqrtTable = new short[256];

         for(int i = 0; i < 256; ++i) {
            int y = i << 8;
            int x = 0;

            // bitwise search for the integer square root of i * 256
            for(int b = 256; b != 0; b >>= 1) {
               int test = x ^ b;
               if (test * test <= y) {
                  x = test;
               }
            }

            sqrtTable[i] = (short)x;
         }
      }

      if (sinTable == null) {
         sinTable = new short[1024];
         int sinValue = 0;
         int cosValue = 32768;

         // incremental rotation fills one quarter wave, mirrored into the other quarters
         for(int step = 1; step <= 256; ++step) {
            // 201/32768 is about 2π/1024, one table step per iteration; the values are in 1/32768
            // units and >> 5 rescales them to amplitude 1023.
            sinValue += cosValue * 201 >> 15;
            cosValue -= sinValue * 201 >> 15;
            short s = (short)(sinValue >> 5);
            if (s > 1023) {
               s = 1023;
            }

            sinTable[256 - step] = s;
            sinTable[step + 767] = s;
            sinTable[step + 255] = (short)(-s);
            if (s > 1023) {
               s = 1023;
            }

            sinTable[256 - step] = s;
            sinTable[step + 767] = s;
            sinTable[step + 255] = (short)(-s);
            sinTable[768 - step] = (short)(-s);
         }

         // The four cardinal entries are set exactly, overriding rounding drift from the rotation.
         sinTable[0] = 1023;
         sinTable[256] = 0;
         sinTable[512] = -1023;
         sinTable[768] = 0;
      }
   }

   public static final int cos(int i) {
      // Reads a quarter turn back from the angle; masking with 1023 wraps any int angle.
      return sinTable[256 - i & 1023];
   }

   public static final int sin(int i) {
      return sinTable[i & 1023];
   }

   /**
    * Gives floor(sqrt(i)) for non-negative input and 1 for negative input; larger inputs take a
    * table entry from their top bits, shift it up, then correct it.
    */
   public static final int sqrt(int i) {
      if (i < 0) {
         return 1;
      }

      if (sqrtTable == null) {
         initTables();
      }

      short[] table = sqrtTable;
      if (i >= 65536) {
         if (i >= 16777216) {
            int y;
            if (i >= 268435456) {
               if (i >= 1073741824) {
                  y = table[i >> 24] << 8;
               } else {
                  y = table[i >> 22] << 7;
               }
            } else if (i >= 67108864) {
               y = table[i >> 20] << 6;
            } else {
               y = table[i >> 18] << 5;
            }

            // two Newton steps refine the table estimate
            int y1 = y + 1 + i / y >> 1;
            int y2 = y1 + 1 + i / y1 >> 1;
            if (y2 * y2 > i) {
               --y2;
            }

            return y2;
         }

         int y;
         if (i >= 1048576) {
            if (i >= 4194304) {
               y = table[i >> 16] << 4;
            } else {
               y = table[i >> 14] << 3;
            }
         } else if (i >= 262144) {
            y = table[i >> 12] << 2;
         } else {
            y = table[i >> 10] << 1;
         }

         int y1 = y + 1 + i / y >> 1;
         if (y1 * y1 > i) {
            --y1;
         }

         return y1;
      }

      if (i >= 256) {
         int y;
         if (i >= 4096) {
            if (i >= 16384) {
               y = table[i >> 8] + 1;
            } else {
               y = (table[i >> 6] >> 1) + 1;
            }
         } else if (i >= 1024) {
            y = (table[i >> 4] >> 2) + 1;
         } else {
            // For example 1000 reads entry 250, which is 252, >> 3 = 31, plus 1 is 32; 32 squared
            // exceeds 1000, so the result is 31.
            y = (table[i >> 2] >> 3) + 1;
         }

         if (y * y > i) {
            --y;
         }

         return y;
      }

      // Below 256 the table is exact once its four fraction bits are dropped.
      return table[i] >> 4;
   }

   public static final int atan2(int x, int y) {
      // Or-ing in 1 keeps the divisor nonzero for a zero vector; x*x + y*y must fit in an int.
      int length = sqrt(x * x + y * y) | 1;
      int vs = (x << 10) / length;
      int bit = 256;
      int angle = 0;

      // Binary search over angles 0 to 511 for the largest one whose table value is still at least
      // vs; x 0 and y 5 give vs 0 and angle 256.
      while(true) {
         angle ^= bit;
         if (sinTable[angle] < vs) {
            angle ^= bit;
         }

         bit >>= 1;
         if (bit == 0) {
            break;
         }
      }

      return (y < 0 ? -angle : angle) & 1023;
   }

   /**
    * Blends each RGB channel by steps/max, so 0 gives c0 and max gives c1; alpha is dropped and
    * max must not be 0. Red 0 to 255 at step 1 of 2 gives 127.
    */
   public static int lerpColor(int c0, int c1, int max, int steps) {
      int r0 = c0 >> 16 & 255;
      int g0 = c0 >> 8 & 255;
      int b0 = c0 & 255;
      int r1 = c1 >> 16 & 255;
      int g1 = c1 >> 8 & 255;
      int b1 = c1 & 255;
      r0 = r0 + (r1 - r0) * steps / max;
      g0 = g0 + (g1 - g0) * steps / max;
      b0 = b0 + (b1 - b0) * steps / max;
      return r0 << 16 | g0 << 8 | b0;
   }

   public static final int approxHypot(int dx, int dy) {
      dx = dx < 0 ? -dx : dx;
      dy = dy < 0 ? -dy : dy;
      int min;
      int max;
      if (dx < dy) {
         min = dx;
         max = dy;
      } else {
         min = dy;
         max = dx;
      }

      // Estimates length as 248/256 of the larger part plus 96/256 of the smaller; 3 and 4 give
      // (992 + 288) >> 8 = 5.
      int approx = max * 256 - max * 8 + min * 128 - min * 32;
      return approx >> 8;
   }
}
