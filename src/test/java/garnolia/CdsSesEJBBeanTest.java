/*
 * JUnit tests that drive CdsSesEJBBean for tenant T1 and check results both through the bean's own
 * getters and through plain JDBC on the enter and usr databases configured in db.properties. JUnit
 * makes a new test instance per test, so each test gets a fresh bean from open and its own suffix
 * u, and dictionaries, item codes and inserted rows do not clash across tests or runs. newCdslst
 * creates a dictionary and finds its id, item builds the map form of an item, and sql and orders
 * read rows back directly. Two tests put their own connections into the manager's pool to reach a
 * separate schema or to check that a connection comes back.
 */
package garnolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.ejb.EJBException;

import org.dom4j.Document;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of CdsSesEJBBean against the databases that db/start serves. Each test adds its own
 * dictionary or items, with names of its own.
 */
class CdsSesEJBBeanTest {

	/**
	 * Tenant of most calls; tests that need a pool of their own build another tenant ID from u.
	 */
	static final String T = "T1";

	CdsSesEJBBean bean;

	/** a text no other test or run uses */
	String u = Long.toString(System.nanoTime(), 36);

	/**
	 * A new bean per test keeps fields such as manager and strDbname from carrying over between
	 * tests.
	 */
	@BeforeEach
	void open() {
		bean = new CdsSesEJBBean();
		bean.setService(T, "127.0.0.1", "test");
	}

	/** a new dictionary of the bean with the items cod, nam, memcod, slfdef, ... */
	String newCdslst(String... items) {
		String cdsname = "Test " + u;
		// A new name is expected to give "1"; repeating it gives "2", as
		// addCdslstTakesTheNextPaddedIdOnceAName checks.
		assertEquals("1", bean.doAddCdslst(T, cdsname));
		Vector lst = (Vector) bean.cdsLstGetLst(T, "C");
		// The list alternates id and name, and the name holds u, so the id is the slot just before
		// it.
		String id = (String) lst.get(lst.indexOf(cdsname) - 1);
		// items is read four at a time as cod, nam, memcod, slfdef; a count that is not a multiple
		// of four indexes past the end.
		for (int i = 0; i < items.length; i += 4) {
			bean.cdsDtlAddOne(T, id, items[i], items[i + 1], items[i + 2], items[i + 3]);
		}
		return id;
	}

	/** plain JDBC on database db: the first column of the rows a query gives */
	static List<String> sql(String db, String strSql, String... params) throws Exception {
		// Opens its own connection from the db.url, db.user and db.password keys, so setup and
		// checks never draw on the bean's pool.
		ResourceBundle settings = ResourceBundle.getBundle("db");
		List<String> rows = new ArrayList<String>();
		try (Connection con = DriverManager.getConnection(settings.getString(db + ".url"),
				settings.getString(db + ".user"), settings.getString(db + ".password"));
				PreparedStatement ps = con.prepareStatement(strSql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			// execute gives false for statements with no result set, such as insert, create or
			// drop, which then return an empty list.
			if (ps.execute()) {
				ResultSet rs = ps.getResultSet();
				while (rs.next()) {
					rows.add(rs.getString(1));
				}
			}
		}
		return rows;
	}

	List<String> orders(String id) throws Exception {
		// Each row reads cod:order sorted by cod, e.g. a:5 and b:6, so orders compare as plain
		// strings.
		return sql("enter", "select c_cod || ':' || c_order from ts_cdsdtl where c_cdslst_id = ? order by c_cod", id);
	}

	@Test
	void opensForTenantOnItsDatabase() {
		assertEquals("enter", bean.strDbname);
		// Another tenant, T9, is expected to list dictionary 0057 with its name right after its
		// id.
		Vector lst = (Vector) bean.cdsLstGetLst("T9", "S");
		assertEquals("Goods", lst.get(lst.indexOf("0057") + 1));
	}

	@Test
	void lstGetLstOfOneTypeGivesIdThenName() {
		String id = newCdslst();
		Vector lst = (Vector) bean.cdsLstGetLst(T, "C");
		assertEquals("Test " + u, lst.get(lst.indexOf(id) + 1));
		assertFalse(bean.cdsLstGetLst(T, "S").contains(id));
	}

	@Test
	void lstGetLstOfSeveralTypesKeepsToTheMntFlag() {
		String id = newCdslst();
		// Types S,C with flag Y are expected to hold both the new dictionary and 0057; C alone
		// excludes 0057, and flag N excludes both.
		Collection both = bean.cdsLstGetLst(T, "S,C", "Y");
		assertTrue(both.contains(id) && both.contains("0057"));
		assertFalse(bean.cdsLstGetLst(T, "C", "Y").contains("0057"));
		Collection none = bean.cdsLstGetLst(T, "S,C", "N");
		assertFalse(none.contains(id) || none.contains("0057"));
	}

	@Test
	void lstGetDtlGivesTheHeader() {
		String id = newCdslst();
		// A fresh dictionary's header is expected as name, type C, flag Y, two numeric zeros and a
		// null.
		assertEquals(Arrays.asList("Test " + u, "C", "Y", 0.0, 0.0, null), bean.cdsLstGetDtl(T, id));
	}

	@Test
	void addCdslstTakesTheNextPaddedIdOnceAName() throws Exception {
		// isnumeric keeps the max over numeric ids only; e.g. a max of 120 means the new id is
		// expected as 0121, padded to four digits.
		int max = Integer.parseInt(sql("enter", "select max(c_id) from ts_cdslst where isnumeric(c_id) = 1").get(0));
		String id = newCdslst();
		assertEquals(String.format("%04d", max + 1), id);
		int size = bean.cdsLstGetLst(T, "C").size();
		// A repeated name gives "2" and leaves the list length unchanged, so no second dictionary
		// is made.
		assertEquals("2", bean.doAddCdslst(T, "Test " + u));
		assertEquals(size, bean.cdsLstGetLst(T, "C").size());
	}

	@Test
	void addOneOrdersAfterTheHighest() throws Exception {
		String id = newCdslst("a", "A", "", "");
		// With a at order 5, the next item added is expected at 6, one past the highest.
		bean.saveNewOrder(T, id, Map.of("a", "5"));
		bean.cdsDtlAddOne(T, id, "b", "B", "", "", "coder");
		assertEquals(Arrays.asList("a:5", "b:6"), orders(id));
	}

	/** the map of an item for the HashMap calls */
	HashMap item(String id, String cod, String nam, String dft) {
		// Raw HashMap with the keys this file passes to the map-taking calls.
		HashMap hm = new HashMap();
		hm.put("tenantID", T);
		hm.put("cCdslstId", id);
		hm.put("cCod", cod);
		hm.put("cNam", nam);
		hm.put("cDft", dft);
		return hm;
	}

	@Test
	void addOneAsDefaultIsTheOnlyDefault() throws Exception {
		String id = newCdslst();
		bean.cdsDtlAddOne(item(id, "a", "A", "Y"));
		bean.cdsDtlAddOne(item(id, "b", "B", "Y"));
		Vector lst = (Vector) bean.cdsDtlGetLstByID(T, id);
		// cdsDtlGetLstByID gives six slots per item, so 5 and 11 are the default flags of a and b;
		// adding b as default is expected to clear a's.
		assertEquals(Arrays.asList("N", "Y"), Arrays.asList(lst.get(5), lst.get(11)));
		assertEquals("B", bean.cdsDtlGetLstDft(T, id));
		// a tenant whose connections reach a ts_cdsdtl of its own
		String tenantID = "D" + u;
		// A schema named from u gets a table with ts_cdsdtl's columns, so the defaults can be
		// checked apart from the shared table.
		sql("enter", "create schema d" + u);
		sql("enter", "create table d" + u + ".ts_cdsdtl (like ts_cdsdtl)");
		// The two connections are pointed at that schema and freed into pool enter + tenantID,
		// which the manager hands out before opening new ones.
		Connection[] cons = { bean.manager.getConnection("enter", tenantID), bean.manager.getConnection("enter", tenantID) };
		for (Connection con : cons) {
			con.createStatement().execute("set search_path to d" + u);
			bean.manager.freeConnection("enter" + tenantID, con);
		}
		for (String cod : new String[] { "a", "b" }) {
			HashMap hm = item(id, cod, cod, "Y");
			hm.put("tenantID", tenantID);
			bean.cdsDtlAddOne(hm);
		}
		// In that schema too, b added last as default is expected to leave a at N.
		assertEquals(Arrays.asList("a:N", "b:Y"), sql("enter", "select c_cod || ':' || c_dft from d" + u + ".ts_cdsdtl order by c_cod"));
		sql("enter", "drop schema d" + u + " cascade");
	}

	@Test
	void updOneOf0057RenamesTheGoodsAlsoWithSpaces() throws Exception {
		// The quote checks that the name survives SQL quoting; usr gets the name padded, bare, and
		// an unrelated row.
		String old = "O'ld " + u;
		bean.cdsDtlAddOne(T, "0057", u, old, "", "");
		sql("usr", "insert into tbr_geslikgoo values (?), (?), (?)", "  " + old + " ", old, "Other " + u);
		bean.cdsDtlUpdOne(T, "0057", u, "New " + u, "m", "s");
		// Padded and bare rows are both expected renamed, so the match ignores surrounding spaces,
		// while the unrelated row stays.
		assertEquals(2, sql("usr", "select c_goo from tbr_geslikgoo where c_goo = ?", "New " + u).size());
		assertEquals(1, sql("usr", "select c_goo from tbr_geslikgoo where c_goo = ?", "Other " + u).size());
		assertEquals(Arrays.asList("New " + u, "m", "s"), bean.cdsDtlGetDtl(T, "0057", u));
	}

	@Test
	void updOneRenamesTheUsesOfItsOwnDictionaryOnly() throws Exception {
		String old = "Old " + u;
		// One item code in three dictionaries lets each rename be traced to the usr column it
		// touches.
		for (String id : new String[] { "0045", "0047", "0048" }) {
			bean.cdsDtlAddOne(T, id, u, old, "", "");
		}
		sql("usr", "insert into tbr_geslikgoo values (?)", old);
		sql("usr", "insert into tb_dfttrk values (?, ?)", old, old);
		bean.cdsDtlUpdOne(T, "0045", u, "Src " + u, "", "");
		// Renaming in 0045 is expected to leave both usr tables unchanged.
		assertEquals(Arrays.asList(old), sql("usr", "select c_goo from tbr_geslikgoo where c_goo = ?", old));
		assertEquals(Arrays.asList(old), sql("usr", "select c_geslev from tb_dfttrk where c_gestyp = ?", old));
		bean.cdsDtlUpdOne(T, "0047", u, "Typ " + u, "", "");
		// Renaming in 0047 is expected to change c_gestyp only, c_geslev staying old.
		assertEquals(Arrays.asList(old), sql("usr", "select c_geslev from tb_dfttrk where c_gestyp = ?", "Typ " + u));
		bean.cdsDtlUpdOne(T, "0048", u, "Lev " + u, "", "");
		// Renaming in 0048 then changes c_geslev, with c_gestyp as the 0047 rename left it.
		assertEquals(Arrays.asList("Typ " + u), sql("usr", "select c_gestyp from tb_dfttrk where c_geslev = ?", "Lev " + u));
	}

	@Test
	void updOneWithDefaultFlagMakesItTheOnlyDefault() {
		String id = newCdslst();
		bean.cdsDtlAddOne(item(id, "a", "A", "Y"));
		bean.cdsDtlAddOne(item(id, "b", "B", "N"));
		bean.cdsDtlUpdOne(item(id, "b", "B2", "Y"));
		Vector lst = (Vector) bean.cdsDtlGetLstByID(T, id);
		// Slots 0 and 6 are cods, 7 is b's name, 5 and 11 the flags: updating b with Y is expected
		// to clear a's flag.
		assertEquals(Arrays.asList("a", "N", "b", "B2", "Y"),
				Arrays.asList(lst.get(0), lst.get(5), lst.get(6), lst.get(7), lst.get(11)));
	}

	@Test
	void dtlGetLstEscapesThePipe() {
		String id = newCdslst("a", "x|y", "m", "s");
		// cdsDtlGetLst gives four slots per item with | as &#124;, while cdsDtlGetLstByID gives
		// six raw slots, the last two null here.
		assertEquals(Arrays.asList("a", "x&#124;y", "m", "s"), bean.cdsDtlGetLst(T, id));
		assertEquals(Arrays.asList("a", "x|y", "m", "s", null, null), bean.cdsDtlGetLstByID(T, id));
	}

	@Test
	void dtlGetNamDtlAndDelOne() {
		String id = newCdslst("a", "A", "m", "s");
		assertEquals("A", bean.cdsDtlGetNam(T, id, "a"));
		assertEquals(Arrays.asList("A", "m", "s"), bean.cdsDtlGetDtl(T, id, "a"));
		// After deleting, the name is expected as an empty string and the detail as an empty list.
		bean.cdsDtlDelOne(T, id, "a");
		assertEquals("", bean.cdsDtlGetNam(T, id, "a"));
		assertTrue(bean.cdsDtlGetDtl(T, id, "a").isEmpty());
	}

	@Test
	void dtlGetLstXMLGivesARowAnItem() {
		String id = newCdslst("a", "A", "m", "s");
		Document doc = bean.cdsDtlGetLstXML(T, id);
		// The root ent holds one row per item with cod, nam, memcod and slfdef.
		assertEquals("<ent><row><cod>a</cod><nam>A</nam><memcod>m</memcod><slfdef>s</slfdef></row></ent>",
				doc.getRootElement().asXML());
	}

	@Test
	void slfDefValByNameAndInParts() throws Exception {
		String id = newCdslst("a", "A", "", " x ", "b", "B", "", "x;y;z");
		// Lookup goes by item name; " x " is expected back trimmed, and "x;y;z" split on ; into a
		// row each.
		assertEquals("x", bean.getOneCdsDtlSlfDefVal(T, id, "A"));
		assertEquals("<ent><row><slfdef>x</slfdef></row></ent>",
				bean.getPrtCdsDtlSlfDefVal(T, id, "A").getRootElement().asXML());
		assertEquals("<ent><row><slfdef>x</slfdef></row><row><slfdef>y</slfdef></row><row><slfdef>z</slfdef></row></ent>",
				bean.getPrtCdsDtlSlfDefVal(T, id, "B").getRootElement().asXML());
		// a null value fails, and its connection goes back to the pool
		bean.cdsDtlAddOne(T, id, "c", "C", "", null);
		String tenantID = "N" + u;
		// The connection freed before the failing call must be the one handed out after it, so the
		// call is expected to give back what it took even when it throws.
		Connection con = bean.manager.getConnection("enter", tenantID);
		bean.manager.freeConnection("enter" + tenantID, con);
		assertThrows(EJBException.class, () -> bean.getPrtCdsDtlSlfDefVal(tenantID, id, "C"));
		assertSame(con, bean.manager.getConnection("enter", tenantID));
	}

	@Test
	void namViaValTrimsAndGivesBlankForNone() {
		String id = newCdslst("a", "A", "", "v");
		// Spaces around id and value are expected trimmed; an unknown value gives an empty string.
		assertEquals("A", bean.getOneCdsDtlNamViaVal(T, " " + id + " ", " v "));
		assertEquals("", bean.getOneCdsDtlNamViaVal(T, id, "w"));
	}

	@Test
	void saveNewOrderAndResetOrder() throws Exception {
		String id = newCdslst("a", "A", "", "", "b", "B", "", "");
		// Orders 9 and 4 put b first, four slots per item; resetOrder is then expected to number
		// them 1 and 2 in that order, giving b:1 and a:2.
		bean.saveNewOrder(T, id, Map.of("a", "9", "b", "4"));
		Vector lst = (Vector) bean.cdsDtlGetLst(T, id);
		assertEquals(Arrays.asList("b", "a"), Arrays.asList(lst.get(0), lst.get(4)));
		bean.resetOrder(T, id);
		assertEquals(Arrays.asList("a:2", "b:1"), orders(id));
	}

	@Test
	void customSearchJoinsTheNamesInOrder() throws Exception {
		// Item s has a blank name; with orders b 1, s 2, a 3 the drop-down value is expected as
		// B;A, leaving the blank out.
		String id = newCdslst("a", "A", "", "", "s", " ", "", "", "b", "B", "", "");
		bean.saveNewOrder(T, id, Map.of("a", "3", "s", "2", "b", "1"));
		// A ts_moddspqry row keyed by u ties column c1 and its two labels to this dictionary.
		sql("enter", "insert into ts_moddspqry values (?, 'c1', '颜色', 'Color', ?)", u, id);
		assertEquals(new JSONObject("{\"c1\":\"颜色\",\"c1_en\":\"Color\",\"DropDownValue\":\"B;A\"}").toMap(),
				new JSONObject(bean.getCustomSearch(T, u, "c1")).toMap());
	}

	@Test
	void failingCallsEndInTheHandledMessage() {
		String id = newCdslst("a", "A", "", "");
		EJBException e = assertThrows(EJBException.class, () -> bean.getOneCdsDtlSlfDefVal(T, id, "none"));
		// The message is expected as a timestamp, code 03, a text and more; a duplicate cod gives
		// code 01, and (?s) lets that part span lines.
		assertTrue(e.getMessage().matches("\\d{4}-\\d\\d-\\d\\d [\\d:.]+;03;内部错误;.+"), e.getMessage());
		e = assertThrows(EJBException.class, () -> bean.cdsDtlAddOne(T, id, "a", "A", "", ""));
		assertTrue(e.getMessage().matches("(?s)[\\d: .-]+;01;该记录已存在;.+"), e.getMessage());
	}
}
