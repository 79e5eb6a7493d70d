package mbtest.components;

import java.lang.reflect.Member;

/**
 * Pairs a target object, or a test class whose default instance is the target, with the member
 * chain resolved for it.
 */
public class Callable {

	protected Object object;
	protected CTestClass tclass = null;
	protected Member[] members;
	
	public Callable(Object o, Member[] mems) {
		object = o;
		members = mems;
	}
	
	public Callable(CTestClass c, Member[] mems) {
		tclass = c;
		members = mems;
	}
	
	public Object getObject() { return tclass != null ? tclass.getDefaultInstance() : object; }

	public Member[] getMembers() { return members; }

	/**
	 * Null when the chain is empty.
	 */
	public Member getLastMember() {
		if(members.length > 0) return members[members.length-1];
		else return null;
	}
}
