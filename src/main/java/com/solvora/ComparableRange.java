package com.solvora;

/**
 * Either a single comparison against one value, or a test against two values. For two values the
 * pair of comparators decides whether both tests must hold or either one is enough.
 */
public class ComparableRange<T extends Comparable<T>>
{
    public static enum Comparator
    {
        LT("<"),  LE("\u2264"), EQ("="),  NE("\u2260"), GE("\u2265"), GT(">");
        private final String visual;

        private Comparator(String displayVersion)
        {
            this.visual = displayVersion;
        }

        /**
         * Matches the constant name, such as "le", ignoring case, not the visual symbol. A null or
         * unknown name gives defaultValue.
         */
        public static Comparator fromString(String name, Comparator defaultValue)
        {
            if( name != null )
                for( Comparator c : values() )
                {
                    String cs = c.toString();
                    if( cs.equalsIgnoreCase(name) )
                        return c;
                }
            return defaultValue;
        }

        public String getVisual()
        {
            return visual;
        }        
    }

    /**
     * The comparators are set after construction and must be set before isMatch is called;
     * switching on a null comparator throws.
     */
    private Comparator firstComparator;
    private final T firstValue;
    private Comparator secondComparator;
    private final T secondValue;

    /**
     * Comparable range. If the range is a simple comparison, then secondValue will be null. If the range describes a test
     * of being between two values, then the first and second values are non-null.
     *
     * @param firstValue The first value being compared; must not be null.
     * @param secondValue The second value being compared, or null for a simple comparison.
     */
    public ComparableRange(T firstValue, T secondValue)
    {
        if( firstValue == null )
            throw new IllegalArgumentException("The first value of the range cannot be null");
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    public T getFirstValue()
    {
        return firstValue;
    }
    public T getSecondValue()
    {
        return secondValue;
    }

    public void setFirstComparator(Comparator comparator)
    {
        this.firstComparator = comparator;
    }

    public void setSecondComparator(Comparator comparator)
    {
        this.secondComparator = comparator;
    }

    /**
     * Determines if the given value conforms to the range.
     */
    public boolean isMatch(T value)
    {
        boolean result;
        // With no second value, only the first comparator is consulted.
        if( secondValue == null )
            result = matches(value, firstComparator, firstValue);
        else
        {
            boolean isInRangeL = matches(value, firstComparator, firstValue);
            boolean isInRangeH = matches(value, secondComparator, secondValue);
            // With LT 10 and GT 20 either test suffices, so 5 and 25 match but 15 does not. With
            // GE 10 and LE 20 both must hold, so only 15 matches.
            if( isDisjointComparison(firstComparator, secondComparator) )
                result = isInRangeL || isInRangeH;
            else
                result = isInRangeL && isInRangeH;
        }
        return result;
    }

    /**
     * Returns true when the two tests are combined with OR and false when they are combined with
     * AND. Null comparators are rejected.
     */
    public static boolean isDisjointComparison(Comparator firstComparator, Comparator secondComparator)
    {
        if( firstComparator == null || secondComparator == null )
            throw new IllegalArgumentException("Neither firstComparator nor secondComparator can be null");

        boolean result;
        if( firstComparator == Comparator.EQ && secondComparator == Comparator.EQ )
            result = true;  // Only "OR" case by default.
        else if( firstComparator == Comparator.NE && secondComparator == Comparator.NE )
            result = false; // Only "AND" case by default.
        else if( (firstComparator == Comparator.LT || firstComparator == Comparator.LE ) && (secondComparator == Comparator.GE || secondComparator == Comparator.GT) )
            result = true; // "OR" case: values before first value OR values after second value
        else if( (firstComparator == Comparator.NE || secondComparator == Comparator.NE) && firstComparator != Comparator.EQ && secondComparator != Comparator.EQ && firstComparator != secondComparator )
            result = false;
        else
            // Default action would be "AND".
            result = false;
        return result;
    }

    /**
     * Unlike isDisjointComparison, this accepts null comparators, which fall through to false.
     */
    public static boolean isIntersectingComparison(Comparator firstComparator, Comparator secondComparator)
    {
        final boolean result;
        if( (firstComparator == Comparator.GT || firstComparator == Comparator.GE) && (secondComparator == Comparator.LE || secondComparator == Comparator.LT) )
            result = true; // "AND" case: values after first value AND before second value
        else if( (firstComparator == Comparator.NE || secondComparator == Comparator.NE) && firstComparator != Comparator.EQ && secondComparator != Comparator.EQ && firstComparator != secondComparator )
            result = true;
        else if( firstComparator == Comparator.NE && secondComparator == Comparator.NE )
            result = true; // Always an intersection;
        else
            result = false;
        return result;
    }

    private boolean matches(T value, Comparator comparator, T constantValue)
    {
        boolean result;
        switch( comparator )
        {
            case LT:
                result = value.compareTo(constantValue) < 0;
                break;
            case LE:
                result = value.compareTo(constantValue) <= 0;
                break;
            case EQ:
                result = value.compareTo(constantValue) == 0;
                break;
            case NE:
                result = value.compareTo(constantValue) != 0;
                break;
            case GE:
                result = value.compareTo(constantValue) >= 0;
                break;
            case GT:
                result = value.compareTo(constantValue) > 0;
                break;
            default:
                result = false;
        }
        return result;
    }
}
