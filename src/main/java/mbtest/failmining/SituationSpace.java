/*
 * Keeps a map from objects to integer factor values and accepts situations marked as anomalous or
 * not.
 */
package mbtest.failmining;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SituationSpace {
	Map<Object, Integer> factors = new HashMap<Object, Integer> ();
	
	public void addSituation(List<Object> situation, boolean isAnomalous) {}
	
}
