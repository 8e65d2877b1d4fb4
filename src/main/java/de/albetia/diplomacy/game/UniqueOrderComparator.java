/*
 * Comparator that makes order sets treat a second non-waive order for the same country and first
 * province as a duplicate. Waive orders fall back to natural ordering.
 */
package de.albetia.diplomacy.game;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders are unique per country and province, except TYPE_WAIVE orders, which use their natural
 * order. Nulls sort first.
 */
class UniqueOrderComparator implements Comparator, Serializable
{ static final long serialVersionUID= -1274765766468984497L;
  
  public int compare(Object a, Object b)
  { Order o1= (Order) a;
    Order o2= (Order) b;

    if ( o1 == null )
    { if ( o2 == null )
        return 0;
      else
        return -1;
    }
    else if ( o2 == null )
    { return 1;
    }
    
    if ( (o1.getType() == Order.TYPE_WAIVE) || (o2.getType() == Order.TYPE_WAIVE) )
    { return o1.compareTo(o2);
    }
    else
    { int ret= o1.getCountry().compareTo(o2.getCountry());
      if ( ret != 0 )
        return ret;
      else
        return (o1.getFirst().getProvince().compareTo(o2.getFirst().getProvince()));
    }
  }

  /**
   * Deserialization returns the shared Order.UNIQUE_ORDER instance instead of a new comparator
   * object.
   */
  public Object readResolve()
  throws ObjectStreamException
  { return Order.UNIQUE_ORDER;
  }
}
