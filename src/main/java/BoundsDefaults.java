/**
 * Min/max starting values for int and short bounds, two or three axes each. Every axis holds a MAX
 * then MIN pair, so the first compare replaces both.
 */
public class BoundsDefaults {
/*
 * ======= static fields =====================================================
 */
    public static final int[] intBoundsPair = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE};
    
    public static final int[] intBoundsTriple = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE};
    
    public static final short[] shortBoundsPair = {Short.MAX_VALUE, Short.MIN_VALUE, Short.MAX_VALUE, Short.MIN_VALUE};

    public static final short[] shortBoundsTriple = {Short.MAX_VALUE, Short.MIN_VALUE, Short.MAX_VALUE, Short.MIN_VALUE, Short.MAX_VALUE, Short.MIN_VALUE};

}
