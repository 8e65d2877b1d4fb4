/*
 * Holds a player identity of the game: a name, an abbreviation and a color, with three fixed
 * singletons for the master, observers and a generic power, and map countries set up through the
 * same fields. Equality, ordering and hashing all use the name ignoring case, with the singletons
 * sorted ahead of everyone else. toString renders a person or a list of persons as plain text, by
 * abbreviation, or as an HTML span coloured by inline style or by CSS class. readResolve maps
 * deserialized copies back onto the singletons, so identity checks such as isMaster keep working
 * after serialization.
 */
package de.albetia.diplomacy.map;

import de.albetia.helper.StringHelper;
import de.albetia.helper.SwingHelper;

import java.awt.Color;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

/**
 * The Person class represents a person.
 */
public class Person implements Comparable, Serializable
{

	//
	// Constants
	//

	private static final long serialVersionUID = 6913253456359362269L;

	//
	// Fields
	//

	private String Name;
	/**
	 * Package-private so the map parser can set it directly.
	 */
	String Abbreviation;
	Color Color;
	/**
	 * Lazily computed hash; 0 means not yet computed. Transient, so it starts at 0 again after
	 * deserialization, and setName resets it.
	 */
	private transient int HashCode;

	//
	// Constants
	//

	public static final Person MASTER = new Person("Master", "M", java.awt.Color.black);
	public static final Person OBSERVER = new Person("Observer", "O", MapData.COLOR_SEA);
	public static final Person POWER = new Person("Power", "?", MapData.COLOR_NEUTRAL);

	/**
	 * Bit flags that may be combined, e.g. TOSTRING_SHORT | TOSTRING_HTML gives a coloured
	 * abbreviation.
	 */
	public static final int TOSTRING_SHORT = 0x1;
	public static final int TOSTRING_HTML = 0x2;
	public static final int TOSTRING_CSS = 0x4;

	//
	// Constructor
	//

	Person()
	{
	}

	private Person(String name, String abbreviation, Color color)
	{
		Name = name;
		Abbreviation = abbreviation;
		Color = color;
	}

	//
	// Getter
	//

	public String getName()
	{
		return Name;
	}

	// Used by Map.MapParser
	/*default*/void setName(String name)
	{
		Name = name;
		HashCode = 0;
	}

	public String getAbbreviation()
	{
		return Abbreviation;
	}

	public Color getColor()
	{
		return Color;
	}

	//
	// Object
	//

	public boolean equals(Object obj)
	{
		// Two persons are equal when compareTo returns 0, i.e. when their names match ignoring
		// case.
		if (obj == this || (obj instanceof Person && compareTo(obj) == 0))
		{
			return true;
		}
		return false;
	}

	public int compareTo(Object other)
	{
		Person person = (Person)other;

		// Master, observer and power come before all other persons
		if (isMaster() || isObserver() || isPower())
		{
			// Singletons compare among themselves by name, e.g. "Master" sorts before "Observer",
			// and come before every other person.
			return (person.isMaster() || person.isObserver() || person.isPower()) ? Name.compareToIgnoreCase(person.Name) : -1;
		}
		return (person.isMaster() || person.isObserver() || person.isPower()) ? 1 : Name.compareToIgnoreCase(person.Name);
	}

	public int hashCode()
	{
		if (HashCode == 0)
		{
			// Hashes through the case normalizer so names equal ignoring case hash alike, matching
			// equals.
			HashCode = StringHelper.CASE_NORMALIZER.hashCode(Name);
		}
		return HashCode;
	}

	public boolean isMaster()
	{
		return (this == MASTER) ? true : false;
	}

	public boolean isObserver()
	{
		return (this == OBSERVER) ? true : false;
	}

	public boolean isPower()
	{
		return (this == POWER) ? true : false;
	}

	public String toString()
	{
		return Name;
	}

	public String toString(int type)
	{
		// The CSS variant always builds the class from the lowercased abbreviation, even when the
		// full name is shown.
		String name = ((type & TOSTRING_SHORT) != 0) ?  Abbreviation : Name;

		if ((type & TOSTRING_HTML) != 0)
		{
			if ((type & TOSTRING_CSS) != 0)
			{
				return new StringBuffer().append("<span class=\"color-").append(Abbreviation.toLowerCase()).append("\">").append(StringHelper.toXML(name)).append("</span>").toString();
			}
			else
			{
				// The inline variant uses a darker shade of the person's color for the text.
				return new StringBuffer().append("<span style=\"color:").append(SwingHelper.getString(Color.darker())).append("\">").append(StringHelper.toXML(name)).append("</span>").toString();
			}
		}
		return name;
	}

	public static String toString(Collection collection, int type)
	{
		StringBuffer buf = new StringBuffer();

		// Short form simply concatenates, e.g. abbreviations "E" and "F" give "EF".
		if ((type & TOSTRING_SHORT) != 0)
		{
			for (Iterator it = collection.iterator(); it.hasNext(); )
			{
				Person person = (Person)it.next();
				buf.append(person.toString(type));
			}
		}
		else
		{
			int size = collection.size();
			int index = 0;
			for (Iterator it = collection.iterator(); it.hasNext(); )
			{
				Person person = (Person)it.next();
				buf.append(person.toString(type));

				// "A", "A and B", "A, B, and C", "A, B, C, and D"
				if (size == 2 && index == 0)
				{
					buf.append(" and ");
				}
				else if (size > 2 && index < size - 2)
				{
					buf.append(", ");
				}
				else if (size > 2 && index == size - 2)
				{
					buf.append(", and ");
				}
				index++;
			}
		}

		return buf.toString();
	}

	Object readResolve() throws ObjectStreamException
	{
		// The singleton is chosen by abbreviation alone, so any deserialized Person whose
		// abbreviation is "M", "O" or "?" resolves to that singleton.
		if (Abbreviation.equals("M"))
		{
			return MASTER;
		}

		if (Abbreviation.equals("O"))
		{
			return OBSERVER;
		}

		if (Abbreviation.equals("?"))
		{
			return POWER;
		}

		return this;
	}
}
