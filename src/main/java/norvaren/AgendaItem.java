package norvaren;

import java.util.Collection;

/**
   Abstract class for items in PriorityQueue
  */
public abstract class AgendaItem implements Comparable<AgendaItem>
{
   /**
      Get score
     */
   abstract double getScore();

   /**
      Expand this item
     */
   abstract Collection<AgendaItem> expand();
      
   /**
      Get reduction matrix for this item
     */
   abstract ReductionMatrix getReductionMatrix();

   public int compareTo(AgendaItem ai)
   {
      // Arguments are reversed so higher scores sort first; pollFirst on a sorted set then yields
      // the best item.
      return Double.compare(ai.getScore(), getScore());
   }
}
