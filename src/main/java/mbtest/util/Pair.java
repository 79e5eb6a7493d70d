/*
 * Holds two values of independent types that can each be read and replaced, null included, after
 * construction.
 */
package mbtest.util;

/**
 * Klasse speichert Paare von Objekten
 */
public class Pair<T1,T2>
{
	private T1 _o1 = null;
	private T2 _o2 = null;
	
	public Pair( T1 o1, T2 o2 )
	{
		_o1 = o1;
		_o2 = o2;
	}

	public T1 o1()
	{
		return _o1;
	}

	public T2 o2()
	{
		return _o2;
	}
	
	/**
	 * Changes this pair in place, so every holder of it sees the new value.
	 */
	public void set_o1( T1 o1 )
	{
		_o1 = o1;
	}
	
	public void set_o2( T2 o2 )
	{
		_o2 = o2;
	}
}
