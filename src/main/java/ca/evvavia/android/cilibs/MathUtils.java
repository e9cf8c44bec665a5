package ca.evvavia.android.cilibs;

/**
 * This class contains miscellaneous math methods.  Mostly bit related.
 * 
 *
 */
public class MathUtils 
{
	   /**
	    * Returns an integer with bit n set in integer x.
	    * @param n The bit to set
	    * @param x The integer to set it in
	    * @return Returns x with bit n set
	    */
	   public static int setBit(int n, int x) 
	   {
	      // Java uses only the low five bits of the shift count, so n = 33 sets bit 1.
	      return 1 << n | x;
	   }
	   

	   /**
	    * Used to turn off bit n in an integer
	    * @param n The bit to clear
	    * @param x The integer to clear it in
	    * @return Returns integer x with bit n cleared
	    */
	   public static int clearBit(int n, int x) 
	   {
	      return ~(1 << n) & x;
	   }

	   
	   /**
	    * This method is used to check if n is a power of two.
	    * @param n The number to check.
	    * @return Returns true if n is a power of two, false otherwise
	    */
	   public static boolean isPowerOfTwo(int n) 
	   { 
	      // n & (n - 1) clears the lowest set bit, so 8 & 7 = 0 but 6 & 5 = 4; the n != 0 test
	      // rejects zero.
	      return n != 0 && ((n & (n - 1)) == 0);
	   }


	   /**
	    * Tests if bit n is set in integer x.
	    * @param n The bit to test
	    * @param x The integer to test it in
	    * @return returns true if bit n is set.  False otherwise.
	    */
	   public static boolean isBitSet(int n, int x) {
	      return ((1 << n) & x) != 0;
	   }

	   /**
	    * Returns the value of bit n in integer x, either zero or one.
	    * @param n The bit to test.
	    * @param x The integer to test it in.
	    * @return Returns zero or one based upon the bit.
	    */
	   public static int getBit(int n, int x)
	   {
	      // Bit n shifted down to bit 0; n = 3, x = 8 gives 1 & 1, so 1.
	      return (x >> n) & 1;
	   }
}
