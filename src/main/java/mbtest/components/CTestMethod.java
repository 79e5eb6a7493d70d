package mbtest.components;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import mbtest.annotations.processing.AnnotationData;
import mbtest.dependecy.DependencyMixin;
import mbtest.internal.ClassHelper;

public class CTestMethod extends StateProvider {

	DependencyMixin dmixin;
	
	String combinator = null;
	
	List<Callable> stateguards = new ArrayList<Callable>();

	List<Callable> paramguards = new ArrayList<Callable>();

	public CTestMethod(Method mth, CTestClass testClass,
			AnnotationData annotationInfo) {
		super(mth, testClass, annotationInfo);
	}

	public DependencyMixin getDmixin() {
		return dmixin;
	}

	public void setDmixin(DependencyMixin dmixin) {
		this.dmixin = dmixin;
	}

	public List<Callable> getStateGuards() {
		return stateguards;
	}

	public List<Callable> getParamGuards() {
		return paramguards;
	}

	/**
	 * The last member of the resolved chain decides the guard's kind. A field or a zero-argument
	 * method becomes a state guard; anything else becomes a parameter guard. Either is called on
	 * the class's default instance of the moment, also after a resume replaced it.
	 */
	public void addGuard(String mname) throws NoSuchMethodException {
		Member[] m = ClassHelper.getMemberByFullNameWithEmptyOrFullSignature(
				tclass.getJavaClass(),mname,getMethod().getParameterTypes());
		Member mb = m[m.length-1];
		logger.logDebug("Setting guard "+mname+" for method "+getMethod());
        if((mb instanceof Field) || (((Method)mb).getParameterTypes().length == 0)) {
        	stateguards.add(new Callable(tclass,m));
        }
        else {
           paramguards.add(new Callable(tclass,m));
        }
	}
	
	public String getCombinator() { return combinator; }
	
	public void setCombinator(String kind) { combinator = kind; }
}
