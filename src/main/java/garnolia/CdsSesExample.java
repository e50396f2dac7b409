package garnolia;

import java.util.Iterator;
import java.util.Vector;

/**
 * A caller of CdsSesEJBBean: adds a dictionary with two items for a tenant and prints the items,
 * as a list and as XML.
 */
public class CdsSesExample {

	public static void main(String[] args) {
		// The tenant comes from the first argument, or T1 when none is given.
		String tenantID = args.length > 0 ? args[0] : "T1";
		CdsSesEJBBean bean = new CdsSesEJBBean();
		bean.setService(tenantID, "127.0.0.1", "example");

		// The time keeps each run's name new, since adding a name that already exists adds
		// nothing.
		String cdsname = "Example " + System.currentTimeMillis();
		bean.doAddCdslst(tenantID, cdsname);
		// the new dictionary is of type C; its id stands before its name
		Vector lst = (Vector) bean.cdsLstGetLst(tenantID, "C");
		// If the name were absent, indexOf would give -1 and get(-2) would throw.
		String id = (String) lst.get(lst.indexOf(cdsname) - 1);

		bean.cdsDtlAddOne(tenantID, id, "01", "Red", "R", "#ff0000");
		bean.cdsDtlAddOne(tenantID, id, "02", "Green", "G", "#00ff00");

		System.out.println("Dictionary " + id + ": " + cdsname);
		Iterator it = bean.cdsDtlGetLst(tenantID, id).iterator();
		while (it.hasNext()) {
			// Each item takes four entries, cod, nam, memcod and slfdef, so one line is printed
			// per item.
			System.out.println(it.next() + " " + it.next() + " " + it.next() + " " + it.next());
		}
		System.out.println(bean.cdsDtlGetLstXML(tenantID, id).asXML());
	}
}
