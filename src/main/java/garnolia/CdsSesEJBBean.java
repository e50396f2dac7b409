/*
 * Reads and maintains two dictionary tables in a tenant's "enter" database: ts_cdslst holds the
 * dictionaries, and ts_cdsdtl holds their items, keyed by c_cdslst_id plus c_cod and ordered by
 * c_order. Each public method borrows a pooled connection into the shared connection field and
 * runs one SQL statement or stored procedure. It then hands the connection back under the key
 * "enter" + tenantID. Results come back as flat Vectors with a fixed number of entries per row, as
 * dom4j Documents, as JSON text, or as flags. Errors are logged and rethrown as EJBException.
 * Renaming an item of certain dictionaries also rewrites the old name in tables of the tenant's
 * "usr" database before the item itself is updated.
 */
package garnolia;

import common.db.DBConnectionManager;
import common.db.DBManipulation1;
import common.log.Logger;
import common.utils.Utils;

import enterbean.EntSys;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.ejb.EJBException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONObject;

public class CdsSesEJBBean {

	DBConnectionManager manager = DBConnectionManager.getInstance();
	/**
	 * One Logger shared by all instances; every error path below writes through it before
	 * throwing.
	 */
	static Logger log = new Logger();

	/**
	 * Holds the connection of the call now running. Each public method reassigns it at the start
	 * and releases it at the end. A nested call such as cdsDtlGetNam from updateGesCodInfo
	 * therefore replaces and releases it, which is why cdsDtlUpdOne takes its own connection only
	 * after that sync has run.
	 */
	Connection connection = null;


	/**
	 * Set by setService; in this class it is read only by setService's own error log.
	 */
	String strCommonIP = "";


	String strCommonUser = "";


	String strCommondbURL = "";


	/**
	 * Filled from EntSys.getDbname() when the bean is constructed.
	 */
	String strDbname = "";




	public CdsSesEJBBean() {


		// Any failure reading the database name aborts construction with an EJBException carrying
		// only the message.
		try {
			strDbname = EntSys.getDbname();

		} catch (Exception rex) {

			throw new EJBException(rex.getMessage());


		}
	}
	/**
	 * Maps a dictionary id (c_cdslst_id) to the column name that updateGesCodInfo looks up for it,
	 * for example "0046" to "c_gesind". Filled once in the static block; the lookup walks the
	 * entries in insertion order.
	 */
	static Map<String, String> map = new LinkedHashMap<String, String>();

	static {
		map.put("0045", "c_gessrc");
		map.put("0046", "c_gesind");
		map.put("0047", "c_gestyp");
		map.put("0048", "c_geslev");
		map.put("0031", "c_ecopro");
	}

	/**
	 * 设置服务
	 * 
	 * @param tenantID
	 *            --租戶編碼
	 * @param inIP
	 *            --请求IP
	 * @param inUser
	 *            --登陆用户
	 */
	public void setService(String tenantID, String inIP, String inUser) {


		// tenantID is not stored; only the caller's IP and user are kept in the instance fields.
		try {
			strCommonIP = inIP;
			strCommonUser = inUser;
		} catch (Exception ex) {


			log.writeLog("ERROR", strCommonIP, strCommonUser, "CdsSesEJBBean",
					"setService()", ex.getMessage());
		}

	}

	/**
	 * 取一般分类词典
	 * 
	 * @param tenantID
	 *            --租戶編碼
	 * @param typ
	 *            --类型
	 * @return 一般分类词典合集
	 */
	public Collection cdsLstGetLst(String tenantID, String typ) {
		// Receives two entries per dictionary, id then name, so row k sits at indexes 2k and 2k+1.
		// For example, three matching rows give a Vector of size 6, and no match gives an empty
		// Vector.
		Vector vg = new Vector();
		String strSql = "";


		PreparedStatement cs = null;
		ResultSet rs = null;
		try {


			// The pool is asked with "enter" and the tenant as two arguments, while every release
			// in this class passes the single joined key "enter" + tenantID.
			connection = manager.getConnection("enter", tenantID);


			strSql = "select * from ts_cdslst where c_typ = ? order by c_id asc ";
			cs = connection.prepareStatement(strSql);
			cs.setString(1, typ);

			rs = cs.executeQuery();
			int i = 0;
			while (rs.next()) {
				vg.add(i++, rs.getString("c_id"));
				vg.add(i++, rs.getString("c_nam"));

			}

			return vg;

		} catch (Exception ex) {


			log.writeLog("ERROR", "", "", "CdsSesEJBBean", "cdsLstGetLst", ex
					.getMessage());
			String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
			throw new EJBException(error);
		} finally {
			// Runs on success and on failure alike: result set, then statement, then the
			// connection goes back to the pool. An exception thrown while closing replaces
			// whatever was in flight.
			try {
				if (rs != null) {

					rs.close();
				}
				if (cs != null) {
					cs.close();
				}
				if (connection != null) {

					manager.freeConnection("enter" + tenantID, connection);
				}
			} catch (Exception e) {

				throw new EJBException(e.getMessage());
			}
		}
	}

	/**
	 * 取一般分类词典
	 * 
	 * @param tenantID
	 *            --租戶編碼
	 * @param typ
	 *            --类型, 多个以逗号分隔
	 * @param mnt
	 *            --維護标記
	 * @return 一般分类词典合集
	 */
	public Collection cdsLstGetLst(String tenantID, String typ, String mnt) {
		Vector vg = new Vector();
		String strSql = "";


		PreparedStatement cs = null;
		ResultSet rs = null;
		// A limit of -1 keeps trailing empty values, so "A,B," yields three types "A", "B" and "",
		// and the query gets three placeholders.
		String[] typs = typ.split(",", -1);
		try {


			connection = manager.getConnection("enter", tenantID);


			// 每个类型对应一个占位符
			StringBuilder marks = new StringBuilder();
			// Builds one "?" per type, comma-separated, so every type is bound as a parameter. For
			// example, three types produce "in(?,?,?)".
			for (int j = 0; j < typs.length; j++) {
				if (j > 0) {
					marks.append(",");
				}
				marks.append("?");
			}
			strSql = "select * from ts_cdslst where c_typ in(" + marks
					+ ") and c_mnt = ? order by c_id asc ";
			cs = connection.prepareStatement(strSql);
			for (int j = 0; j < typs.length; j++) {
				cs.setString(j + 1, typs[j]);
			}
			// mnt binds to the placeholder after the last type; with three types that is parameter
			// 4.
			cs.setString(typs.length + 1, mnt);
			rs = cs.executeQuery();
			int i = 0;
			while (rs.next()) {
				vg.add(i++, rs.getString("c_id"));
				vg.add(i++, rs.getString("c_nam"));

			}

			return vg;

		} catch (Exception ex) {


			log.writeLog("ERROR", "", "", "CdsSesEJBBean", "cdsLstGetLst", ex
					.getMessage()
					+ "*******strSql:" + strSql);
			String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
			throw new EJBException(error);
		} finally {
			try {
				if (rs != null) {

					rs.close();
				}
				if (cs != null) {
					cs.close();
				}
				if (connection != null) {

					manager.freeConnection("enter" + tenantID, connection);
				}
			} catch (Exception e) {

				throw new EJBException(e.getMessage());
			}
		}
	}

	/**
	 * 取字典cdslst的数据row
	 * 
	 * @param id
	 *            --ID
	 * @return 字典数据row
	 */
	public Collection cdsLstGetDtl(String tenantID, String id) {
		// Holds at most one row as six entries in this order: name, type, maintenance flag, code
		// length, name length, description. The two lengths are read as doubles, and an unknown id
		// leaves the Vector empty.
		Vector vg = new Vector();
		String strSql = "";


		PreparedStatement cs = null;
		ResultSet rs = null;
		try {


			connection = manager.getConnection("enter", tenantID);


			strSql = "select * from ts_cdslst where c_id = ? ";
			cs = connection.prepareStatement(strSql);
			cs.setString(1, id);
			rs = cs.executeQuery();
			int i = 0;
			if (rs.next()) {
				vg.add(i++, rs.getString("c_nam"));
				vg.add(i++, rs.getString("c_typ"));
				vg.add(i++, rs.getString("c_mnt"));
				vg.add(i++, rs.getDouble("c_codlen"));
				vg.add(i++, rs.getDouble("c_namlen"));
				vg.add(i++, rs.getString("c_dsc"));
			}

			return vg;

		} catch (Exception ex) {


			log.writeLog("ERROR", "", "", "CdsSesEJBBean", "cdsLstGetDtl", ex
					.getMessage()
					+ "************strSql:" + strSql);
			String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
			throw new EJBException(error);
		} finally {
			try {
				if (rs != null) {

					rs.close();
				}
				if (cs != null) {
					cs.close();
				}
				if (connection != null) {

					manager.freeConnection("enter" + tenantID, connection);
				}
			} catch (Exception e) {

				throw new EJBException(e.getMessage());
			}
		}
	}

	/**
	 * 在词典项表中添加一个词典项
	 * 
	 * @param cCdslstId
	 *            --cdslst表ID
	 * @param cCod
	 *            --code
	 * @param cNam
	 *            --Name
	 * @param cMemcod
	 *            --memo code
	 * @param cSlfdef
	 *            --自定义
	 * @return 成功true or失败false
	 */
	public boolean cdsDtlAddOne(String tenantID, String cCdslstId, String cCod,
			String cNam, String cMemcod, String cSlfdef) {
		// Delegates with an empty c_coder; the seven-argument version never reads that parameter.
		return cdsDtlAddOne(tenantID, cCdslstId, cCod, cNam, cMemcod, cSlfdef,
				"");
	}

	/**
	 * 在词典项表中添加一个词典项
	 * 
	 * @param cCdslstId
	 *            --cdslst表ID
	 * @param cCod
	 *            --code
	 * @param cNam
	 *            --Name
	 * @param cMemcod
	 *            --memo code
	 * @param cSlfdef
	 *            --自定义
	 * @param c_coder
	 *            --未使用
	 * @return 成功true or失败false
	 */
	public boolean cdsDtlAddOne(String tenantID, String cCdslstId, String cCod,
			String cNam, String cMemcod, String cSlfdef, String c_coder) {


		PreparedStatement cs = null;
		String strSql = "";


		try {

			connection = manager.getConnection("enter", tenantID);

			// c_order is computed in the database as the largest c_order already in the same
			// dictionary plus one; existing orders 1 to 5 give the new item 6. cCdslstId is
			// therefore bound twice, once for the column and once for the subquery.
			strSql = "insert into ts_cdsdtl(c_cdslst_id,c_cod,c_nam,c_memcod,c_slfdef,c_order)"
					+ " values( ? , ? , ? , ? , ? , (select max(c_order)+1 from ts_cdsdtl where c_cdslst_id=?));";

			cs = connection.prepareStatement(strSql);
			cs.setString(1, cCdslstId);
			cs.setString(2, cCod);
			cs.setString(3, cNam);
			cs.setString(4, cMemcod);
			cs.setString(5, cSlfdef);
			cs.setString(6, cCdslstId);
			cs.executeUpdate();

			// Success is the only way to return; every failure throws EJBException, so no path
			// returns false.
			return true;
		} catch (Exception ex) {

			log.writeLog("ERROR", "", "", "CdsSesEJBBean", "cdsDtlAddOne", ex
					.getMessage()
					+ "*************strSql:" + strSql);
			String error = ExceptionHandle.exceptionHandle(1, ex.getMessage());
			throw new EJBException(error);
		} finally {
			try {
				if (cs != null) {
					cs.close();
				}
				if (connection != null) {

					manager.freeConnection("enter" + tenantID, connection);
				}
			} catch (Exception e) {

				String error = ExceptionHandle.exceptionHandle(1, e
						.getMessage());
				throw new EJBException(error);
			}
		}
	}

	/**
	 * Takes its arguments from the map keys tenantID, cCdslstId, cCod, cNam, cMemcod, cSlfdef and
	 * cDft. A missing or null key becomes "", and each present value is cast to String. Unlike the
	 * positional versions it also writes c_dft.
	 */
	public boolean cdsDtlAddOne(HashMap hm) {

		String tenantID = hm.get("tenantID") == null ? "" : (String) hm
				.get("tenantID");
		String cCdslstId = hm.get("cCdslstId") == null ? "" : (String) hm
				.get("cCdslstId");
		String cCod = hm.get("cCod") == null ? "" : (String) hm.get("cCod");
		String cNam = hm.get("cNam") == null ? "" : (String) hm.get("cNam");
		String cMemcod = hm.get("cMemcod") == null ? "" : (String) hm
				.get("cMemcod");
		String cSlfdef = hm.get("cSlfdef") == null ? "" : (String) hm
				.get("cSlfdef");
		String cDft = hm.get("cDft") == null ? "" : (String) hm.get("cDft");

		PreparedStatement cs = null;
		String strSql = "";


		try {

			connection = manager.getConnection("enter", tenantID);

			// Only the exact value "Y" clears c_dft on every item of the dictionary, through
			// updateDft on its own DBManipulation1 connection. This runs before the insert, so the
			// new row, inserted with "Y", is left as the single default.
			if (cDft.equals("Y")) {
				updateDft(tenantID, cCdslstId);
			}

			strSql = "insert into ts_cdsdtl(c_cdslst_id,c_cod,c_nam,c_memcod,c_slfdef,c_order,c_dft)"
					+ " values( ? , ? , ? , ? , ? , (select max(c_order)+1 from ts_cdsdtl where c_cdslst_id=?),?);";

			cs = connection.prepareStatement(strSql);
			cs.setString(1, cCdslstId);
			cs.setString(2, cCod);
			cs.setString(3, cNam);
			cs.setString(4, cMemcod);
			cs.setString(5, cSlfdef);
			cs.setString(6, cCdslstId);
			cs.setString(7, cDft);
			cs.executeUpdate();

			return true;
		} catch (Exception ex) {

			log.writeLog("ERROR", "", "", "CdsSesEJBBean", "cdsDtlAddOne", ex
					.getMessage()
					+ "*************strSql:" + strSql);
			String error = ExceptionHandle.exceptionHandle(1, ex.getMessage());
			throw new EJBException(error);
		} finally {
			try {
				if (cs != null) {
					cs.close();
				}
				if (connection != null) {

					manager.freeConnection("enter" + tenantID, connection);
				}
			} catch (Exception e) {

				String error = ExceptionHandle.exceptionHandle(1, e
						.getMessage());
				throw new EJBException(error);
			}
		}
	}

	/**
	 * Sets c_dft to 'N' for every item of dictionary id in the tenant's database. The id is
	 * inserted into the SQL text through Utils.pasteStr. Failures are printed, not thrown, so
	 * callers continue.
	 */
	public void updateDft(String tenantID, String id) {
		DBManipulation1 dbManipulation = null;
		try {
			dbManipulation = new DBManipulation1("enter", tenantID);
			String strSql = " update ts_cdsdtl set c_dft = 'N'  where c_cdslst_id = '"
					+ Utils.pasteStr(id) + "' ";
			dbManipulation.execSQL(strSql);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				dbManipulation.disConnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 更新词典项表
	 * 
	 * @param cCdslstId
	 *            --cdslst表ID
	 * @param cCod
	 *            --code
	 * @param cNam
	 *            --Name
	 * @param cMemcod
	 *            --memo code
	 * @param cSlfdef
	 *            --自定义
	 * @return 成功true or失败false
	 */
	public boolean cdsDtlUpdOne(String tenantID, String cCdslstId, String cCod,
			String cNam, String cMemcod, String cSlfdef) {


		PreparedStatement cs = null;
		String strSql = "";


		try {


			// The five ids that are keys of map plus "0057" have their old name rewritten in "usr"
			// tables. This must run before the update below, because updateGesCodInfo reads the
			// stored old name through cdsDtlGetNam, and after the update that name would already
			// be replaced.
			if ("0045".equals(cCdslstId) || "0046".equals(cCdslstId)
					|| "0047".equals(cCdslstId) || "0048".equals(cCdslstId)
					|| "0031".equals(cCdslstId) || "0057".equals(cCdslstId)) {
				updateGesCodInfo(tenantID, cCdslstId, cCod, cNam);
			}

			// Taken only after the name sync, since cdsDtlGetNam reassigns and releases the shared
			// connection field.
			connection = manager.getConnection("enter", tenantID);

			// Matches by dictionary and code. The affected-row count is ignored, so an unmatched
			// code still returns true.
			strSql = "update ts_cdsdtl set c_nam = ? ,c_memcod = ? ,c_slfdef = ? where c_cdslst_id = ? and c_cod = ? ";
			cs = connection.prepareStatement(strSql);
			cs.setString(1, cNam);
			cs.setString(2, cMemcod);
			cs.setString(3, cSlfdef);
			cs.setString(4, cCdslstId);
			cs.setString(5, cCod);

			cs.executeUpdate();

			return true;
		} catch (Exception ex) {


			log.writeLog("ERROR", "", "", "CdsSesEJBBean", "cdsDtlUpdOne", ex
					.getMessage()
					+ "*************strSql:" + strSql);
			String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
			throw new EJBException(error);
		} finally {
			try {
				if (cs != null) {
					cs.close();
				}
				if (connection != null) {

					manager.freeConnection("enter" + tenantID, connection);
				}
			} catch (Exception e) {

				throw new EJBException(e.getMessage());
			}
		}
	}

	public boolean cdsDtlUpdOne(HashMap hm) {

		// Same map keys and "" defaults as the map-based cdsDtlAddOne. When cDft is absent, "" is
		// written into c_dft.
		String tenantID = hm.get("tenantID") == null ? "" : (String) hm
				.get("tenantID");
		String cCdslstId = hm.get("cCdslstId") == null ? "" : (String) hm
				.get("cCdslstId");
		String cCod = hm.get("cCod") == null ? "" : (String) hm.get("cCod");
		String cNam = hm.get("cNam") == null ? "" : (String) hm.get("cNam");
		String cMemcod = hm.get("cMemcod") == null ? "" : (String) hm
				.get("cMemcod");
		String cSlfdef = hm.get("cSlfdef") == null ? "" : (String) hm
				.get("cSlfdef");
		String cDft = hm.get("cDft") == null ? "" : (String) hm.get("cDft");

		PreparedStatement cs = null;
		String strSql = "";


		try {


			if ("0045".equals(cCdslstId) || "0046".equals(cCdslstId)
					|| "0047".equals(cCdslstId) || "0048".equals(cCdslstId)
					|| "0031".equals(cCdslstId) || "0057".equals(cCdslstId)) {
				updateGesCodInfo(tenantID, cCdslstId, cCod, cNam);
			}
			// With "Y", all items of the dictionary are first set to 'N', and the update below
			// then writes "Y" on this item. Any other value leaves the other items untouched.
			if (cDft.equals("Y")) {
				updateDft(tenantID, cCdslstId);
			}

			connection = manager.getConnection("enter", tenantID);

			strSql = "update ts_cdsdtl set c_nam = ? ,c_memcod = ? ,c_slfdef = ?,c_dft = ? where c_cdslst_id = ? and c_cod = ? ";
			cs = connection.prepareStatement(strSql);
			cs.setString(1, cNam);
			cs.setString(2, cMemcod);
			cs.setString(3, cSlfdef);
			cs.setString(4, cDft);
			cs.setString(5, cCdslstId);
			cs.setString(6, cCod);

			cs.executeUpdate();

			return true;
		} catch (Exception ex) {


			log.writeLog("ERROR", "", "", "CdsSesEJBBean", "cdsDtlUpdOne", ex
					.getMessage()
					+ "*************strSql:" + strSql);
			String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
			throw new EJBException(error);
		} finally {
			try {
				if (cs != null) {
					cs.close();
				}
				if (connection != null) {

					manager.freeConnection("enter" + tenantID, connection);
				}
			} catch (Exception e) {

				throw new EJBException(e.getMessage());
			}
		}
	}

	/**
	 * 词典项名称变更时, 同步更新业务表中引用的旧名称
	 * 
	 * @param tenantID
	 * @param strCdlId
	 *            --词典ID
	 * @param codSeq
	 * @param curName
	 */
	private void updateGesCodInfo(String tenantID, String strCdlId,
			String codSeq, String curName) {
		DBManipulation1 dbmp = null;
		String strSql = "";
		String tableCol = null, tableName = null;
		try {
			// The current stored name is fetched first; if either that name or the new name is
			// empty, nothing in the "usr" database is touched.
			String c_oldnam = this.cdsDtlGetNam(tenantID, strCdlId, codSeq);
			boolean find = false;
			if (!"".equals(c_oldnam) && !"".equals(curName)) {
				// Looks up the column for this dictionary id in map, for example "0047" gives
				// "c_gestyp"; tableName is not set here.
				Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> e = it.next();
					if (e.getKey().equals(strCdlId)) {
						find = true;
						tableCol = e.getValue();
						break;
					}
				}
				// "0057" is not a key of map; it supplies both the column c_goo and the table
				// tbr_geslikgoo.
				if ("0057".equals(strCdlId)) {
					find = true;
					tableCol = "c_goo";
					tableName = "tbr_geslikgoo";
				}

				dbmp = new DBManipulation1("usr", tenantID);
				// tableName is assigned only in the "0057" branch, so this statement runs only for
				// that id. For the other ids, the "usr" database is reached only through the
				// tb_dfttrk branch below, and only for "0047" and "0048".
				if (find && tableName != null) {
					// Stored values are trimmed on both sides with ltrim(rtrim()) and compared
					// with the trimmed old name, so a stored "  Red " matches the old name "Red".
					// The new name is written trimmed.
					strSql = "update "
							+ tableName
							+ " set "
							+ tableCol
							+ "='"
							+ Utils.pasteStr(curName).trim()
							+ "' where ltrim(rtrim("
							+ tableCol
							+ "))='"
							+ Utils.pasteStr(c_oldnam).trim() + "'";
					dbmp.execUpdate(strSql);
				}
				if ("0047".equals(strCdlId)) {
					updateDftTrkGesLevOrType(tenantID, c_oldnam, curName,
							"c_gestyp");
				} else if ("0048".equals(strCdlId)) {
					updateDftTrkGesLevOrType(tenantID, c_oldnam, curName,
							"c_geslev");
				}
			}
		} catch (Exception e) {
			System.err.println("CdsSesEJBBean.updateGesCodInfo()." + strSql);
			System.err.println("CdsSesEJBBean.updateGesCodInfo().err");
		} finally {
			try {
				dbmp.disConnect();
			} catch (Exception exx) {
			}
		}
	}

	/**
	 * Replaces every tb_dfttrk value in column colNam that equals the old name with the new name.
	 * Unlike the table branch above, the match is exact, not trimmed. colNam is placed into the
	 * SQL text as-is, and the callers in this class pass only "c_gestyp" or "c_geslev". Errors are
	 * printed, not thrown.
	 */
	private void updateDftTrkGesLevOrType(String tenantID, String cOldnam,
			String curName, String colNam) {
		DBManipulation1 dbmp = null;
		try {
			dbmp = new DBManipulation1("usr", tenantID);
			dbmp.execUpdate("update tb_dfttrk set " + colNam + "='"
					+ Utils.pasteStr(curName) + "' where " + colNam + "='"
					+ Utils.pasteStr(cOldnam) + "'");
		} catch (Exception ex) {
			System.err.println("CdsSesEJBBean.updateDftTrkGesLevOrType()." + ex.getMessage());
		} finally {
			try {
				dbmp.disConnect();
			} catch (Exception exx) {

			}
		}
	}

	/**
	 * Each row adds four entries in order: code, name, memo code and self-defined value. Every
	 * literal "|" in a name is returned as "&#124;", so the pipe character never appears as-is in
	 * the names; a null name becomes "".
	 */
	public Collection cdsDtlGetLst(String tenantID, String cdslst_id) {
		Vector vg = new Vector();
		String strSql = "";
		try {
			connection = manager.getConnection("enter", tenantID);
			strSql = "select* from ts_cdsdtl where c_cdslst_id = ? order by c_order asc ";
			PreparedStatement cs = connection.prepareStatement(strSql);
			cs.setString(1, cdslst_id);
			ResultSet rs = cs.executeQuery();

			// With four entries per row, item k occupies indexes 4k to 4k+3; for example, the
			// third item's name is at index 9.
			int i = 0;
			while (rs.next()) {
				vg.add(i++, rs.getString("c_cod"));
				vg.add(
						i++,
						rs.getString("c_nam") == null ? "" : rs.getString(
								"c_nam").replace("|", "&#124;"));
				vg.add(i++, rs.getString("c_memcod"));
				vg.add(i++, rs.getString("c_slfdef"));

			}
			rs.close();
			cs.close();
			manager.freeConnection("enter" + tenantID, connection);
			return vg;
		} catch (Exception ex) {
			log.writeLog("ERROR", "", "", "CdsSesEJBBean", "cdsDtlGetLst", ex
					.getMessage());
			throw new EJBException(ex.getMessage());
		}
	}

	/**
	 * 获取词典项的默认名称
	 * 
	 * @param cdslst_id
	 *            --词典ID
	 * @return 默认名称
	 */
	public String cdsDtlGetLstDft(String tenantID, String cdslst_id) {

		String result = "";
		String strSql = "";
		try {
			connection = manager.getConnection("enter", tenantID);

			strSql = "select * from ts_cdsdtl where c_cdslst_id = ? and c_dft = 'Y' order by c_order asc ";
			PreparedStatement cs = connection.prepareStatement(strSql);
			cs.setString(1, cdslst_id);
			ResultSet rs = cs.executeQuery();

			// The loop keeps overwriting result, so with several default rows the one with the
			// highest c_order wins. With none, "" is returned.
			while (rs.next()) {
				result = rs.getString("c_nam");

			}
			rs.close();
			cs.close();
			manager.freeConnection("enter" + tenantID, connection);
			return result;
		} catch (Exception ex) {
			log.writeLog("ERROR", "", "", "CdsSesEJBBean", "cdsDtlGetLst", ex
					.getMessage());
			throw new EJBException(ex.getMessage());
		}
	}

	/**
	 * @param cdslst_id
	 * @param cod
	 * @return cnam
	 */
	public String cdsDtlGetNam(String tenantID, String cdslst_id, String cod) {
		String sql = "";
		PreparedStatement cs = null;
		String nam = "";
		try {

			connection = manager.getConnection("enter", tenantID);

			sql = "select c_nam  from ts_cdsdtl where c_cdslst_id = ? and c_cod = ? ";
			cs = connection.prepareStatement(sql);
			cs.setString(1, cdslst_id);
			cs.setString(2, cod);
			ResultSet rs = cs.executeQuery();

			// Only the first matching row is read; with no match nam stays "" before passing
			// through Utils.nullToSpace.
			if (rs.next()) {
				nam = rs.getString("c_nam");
			}
			rs.close();
			cs.close();
			manager.freeConnection("enter" + tenantID, connection);
			return Utils.nullToSpace(nam);

		} catch (Exception ex) {
			log.writeLog("ERROR", "", "", "CdsSesEJBBean", "cdsDtlGetNam", ex
					.getMessage());
			throw new EJBException(ex.getMessage());
		}
	}

	/**
	 * 查询词典项row
	 * 
	 * @param cdslst_id
	 *            --词典ID
	 * @param cod
	 *            --code
	 * @return 词典项row
	 */
	public Collection cdsDtlGetDtl(String tenantID, String cdslst_id, String cod) {
		CallableStatement cs = null;
		ResultSet rs = null;
		Vector vg = new Vector();

		try {

			connection = manager.getConnection("enter", tenantID);
			// The stored procedure receives the dictionary id and the code. The Vector gets three
			// entries, name, memo code and self-defined value, or stays empty when no row is
			// returned.
			cs = connection
					.prepareCall("{call entsp_tscdsdtl_findByPrimaryKey(?,?)}");
			cs.setString(1, cdslst_id);
			cs.setString(2, cod);
			rs = cs.executeQuery();
			int i = 0;
			if (rs.next()) {
				vg.add(i++, rs.getString("c_nam"));
				vg.add(i++, rs.getString("c_memcod"));
				vg.add(i++, rs.getString("c_slfdef"));

			}
			rs.close();
			cs.close();
			manager.freeConnection("enter" + tenantID, connection);
			return vg;
		} catch (Exception ex) {
			log.writeLog("ERROR", "", "", "CdsSesEJBBean", "cdsDtlGetDtl", ex
					.getMessage());
			throw new EJBException(ex.getMessage());
		}
	}

	/**
	 * 词典项的删除
	 * 
	 * @param cdslst_id
	 *            --词典ID
	 * @param cod
	 *            --code
	 * @return 成功true or失败false
	 */
	public boolean cdsDtlDelOne(String tenantID, String cdslst_id, String cod) {


		PreparedStatement cs = null;
		String strSql = "";


		try {


			connection = manager.getConnection("enter", tenantID);


			// true is returned even when no row matched the dictionary and code; the remaining
			// items keep their c_order values.
			strSql = "delete from ts_cdsdtl where c_cdslst_id = ? and c_cod = ? ";
			cs = connection.prepareStatement(strSql);
			cs.setString(1, cdslst_id);
			cs.setString(2, cod);
			cs.executeUpdate();
			return true;
		} catch (Exception ex) {

			log.writeLog("ERROR", "", "", "CdsSesEJBBean", "cdsDtlDelOne", ex
					.getMessage()
					+ "************strSql:" + strSql);
			String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
			throw new EJBException(error);
		} finally {
			try {
				if (cs != null) {
					cs.close();
				}
				if (connection != null) {

					manager.freeConnection("enter" + tenantID, connection);
				}
			} catch (Exception e) {

				throw new EJBException(e.getMessage());
			}
		}
	}

	/** ****************XML********************** */

	/**
	 * 查询词典项的数据 XML行
	 * 
	 * @param id
	 *            --词典ID
	 * @return 词典项的数据 XML结构
	 */
	public Document cdsDtlGetLstXML(String tenantID, String id) {


		// The result has the shape <ent><row><cod/><nam/><memcod/><slfdef/></row>…</ent>, one row
		// element per returned record. With no records it is a bare <ent/>.
		Document doc = DocumentHelper.createDocument();
		Element ent = doc.addElement("ent");


		CallableStatement cs = null;
		ResultSet rs = null;
		try {

			connection = manager.getConnection("enter", tenantID);
			cs = connection.prepareCall("{call entsp_tscdsdtl_cdsDtlGetLst(?)}");
			cs.setString(1, id);

			rs = cs.executeQuery();


			while (rs.next()) {
				Element row = ent.addElement("row");
				row.addElement("cod").addText(rs.getString("c_cod"));
				row.addElement("nam").addText(rs.getString("c_nam"));
				row.addElement("memcod").addText(rs.getString("c_memcod"));
				row.addElement("slfdef").addText(rs.getString("c_slfdef"));
			}

			rs.close();
			cs.close();
			manager.freeConnection("enter" + tenantID, connection);
			return doc;
		} catch (Exception ex) {
			log.writeLog("ERROR", "", "", "CdsSesEJBBean", "cdsDtlGetLstXML", ex
					.getMessage());
			String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
			throw new EJBException(error);
		}
	}

	/**
	 * 通过词典项的ID和Name 获取自定义值
	 * 
	 * @param id
	 *            --词典项ID
	 * @param nam
	 *            --词典项Name
	 * @return String value
	 */
	public String getOneCdsDtlSlfDefVal(String tenantID, String id, String nam) {


		CallableStatement cs = null;
		ResultSet rs = null;
		try {

			connection = manager.getConnection("enter", tenantID);
			cs = connection
					.prepareCall("{call entsp_tscdsdtl_findByIdNam(?,?)}");
			cs.setString(1, id);
			cs.setString(2, nam);

			rs = cs.executeQuery();


			// Only the first returned row is used, and its value is returned with surrounding
			// blanks trimmed.
			String slfdef = null;
			if (rs.next()) {
				slfdef = rs.getString("c_slfdef");
			}

			rs.close();
			cs.close();
			manager.freeConnection("enter" + tenantID, connection);
			return slfdef.trim();
		} catch (Exception ex) {

			log.writeLog("ERROR", "", "", "CdsSesEJBBean",
					"getOneCdsDtlSlfDefVal", ex.getMessage());
			String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
			throw new EJBException(error);
		}
	}

	/**
	 * 通过词典项的ID和自定义 获取Name
	 * 
	 * @param id
	 *            --词典项ID
	 * @param slfdef
	 *            --词典项自定义
	 * @return String Name
	 */

	public String getOneCdsDtlNamViaVal(String tenantID, String id,
			String slfdef) {
		CallableStatement cs = null;
		ResultSet rs = null;

		try {

			connection = manager.getConnection("enter", tenantID);
			cs = connection
					.prepareCall("{call entsp_tscdsdtl_findByIdSlfdel(?,?)}");
			// Both lookup values are trimmed before binding, so " 12 " matches a stored "12". No
			// row gives "".
			cs.setString(1, id.trim());
			cs.setString(2, slfdef.trim());

			rs = cs.executeQuery();

			String name = "";

			if (rs.next()) {
				name = rs.getString("c_nam");

			}

			rs.close();
			cs.close();
			manager.freeConnection("enter" + tenantID, connection);
			return name.trim();
		} catch (Exception ex) {

			log.writeLog("ERROR", "", "", "CdsSesEJBBean",
					"getOneCdsDtlNamViaVal", ex.getMessage());
			String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
			throw new EJBException(error);
		}
	}

	/**
	 * 通过词典项的ID和Name 获取自定义值 XML形式
	 * 
	 * @param id
	 *            --词典项ID
	 * @param nam
	 *            --词典项Name
	 * @return 自定义 XML
	 */
	public Document getPrtCdsDtlSlfDefVal(String tenantID, String id, String nam) {
		CallableStatement cs = null;
		ResultSet rs = null;
		try {

			connection = manager.getConnection("enter", tenantID);

			cs = connection
					.prepareCall("{call entsp_tscdsdtl_findByIdNam(?,?)}");
			cs.setString(1, id);
			cs.setString(2, nam);

			rs = cs.executeQuery();


			String slfdef = null;
			if (rs.next()) {
				slfdef = rs.getString("c_slfdef");
			}

			rs.close();
			cs.close();

			manager.freeConnection("enter" + tenantID, connection);
			slfdef = slfdef.trim();

			Document doc = DocumentHelper.createDocument();
			Element ent = doc.addElement("ent");

			// A value without ';' becomes a single row holding the whole trimmed text.
			int indexOf = slfdef.indexOf(";");
			if (indexOf == -1) {
				Element row = ent.addElement("row");
				row.addElement("slfdef").addText(slfdef);
				return doc;
			}
			// 按分号拆分, 每段一行
			int len = slfdef.length();
			// Each pass moves the text before the first ';' into a row and keeps the rest. For
			// example, "a;b;c" gives rows a, b and c, "a;;b" gives a, an empty row and b, and
			// "a;b;" ends with an empty row. Every pass drops at least one character, so the loop
			// returns before reaching len.
			for (int i = 0; i < len; i++) {
				indexOf = slfdef.indexOf(";");
				if (indexOf == -1) {
					Element row = ent.addElement("row");
					row.addElement("slfdef").addText(slfdef);
					return doc;
				}
				Element row = ent.addElement("row");
				row.addElement("slfdef").addText(slfdef.substring(0, indexOf));
				slfdef = slfdef.substring(indexOf + 1);
			}
			return doc;
		} catch (Exception ex) {
			log.writeLog("ERROR", "", "", "CdsSesEJBBean",
					"getPrtCdsDtlSlfDefVal", ex.getMessage());
			String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
			throw new EJBException(error);
		}
	}

	public boolean saveNewOrder(String tenantID, String cdslst_id,
			Map<String, String> rowOrder) {
		PreparedStatement ps = null;
		String strSql = "";

		try {

			connection = manager.getConnection("enter", tenantID);
			strSql = "update ts_cdsdtl set c_order = ? where c_cdslst_id = ? and c_cod = ? ";
			ps = connection.prepareStatement(strSql);
			// Each entry is one item: the key is its c_cod and the value is its new c_order as
			// text. For example, {"A"="1","B"="2"} queues two updates. All updates go out together
			// in the single executeBatch call.
			Iterator<Map.Entry<String, String>> iter = rowOrder.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				ps.setString(1, entry.getValue());
				ps.setString(2, cdslst_id);
				ps.setString(3, entry.getKey());
				ps.addBatch();
			}
			ps.executeBatch();
			return true;
		} catch (Exception ex) {

			log.writeLog("ERROR", "", "", "CdsSesEJBBean", "saveNewOrder", ex
					.getMessage()
					+ "************strSql:" + strSql);
			String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
			throw new EJBException(error);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
				if (connection != null) {
					manager.freeConnection("enter" + tenantID, connection);
				}
			} catch (Exception e) {

				throw new EJBException(e.getMessage());
			}
		}
	}

	public boolean resetOrder(String tenantID, String cdslst_id) {
		PreparedStatement ps = null;
		String strSql = "";

		try {

			connection = manager.getConnection("enter", tenantID);
			// prepareCall yields a CallableStatement, held here through its PreparedStatement
			// type. strSql stays "", so an error log for this method shows no SQL text.
			ps = connection
					.prepareCall("{call entsp_UpdateOrderOfCdsdtl(?)}");
			ps.setString(1, cdslst_id);
			ps.executeUpdate();

			return true;
		} catch (Exception ex) {

			log.writeLog("ERROR", "", "", "CdsSesEJBBean", "resetOrder", ex
					.getMessage()
					+ "************strSql:" + strSql);
			String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
			throw new EJBException(error);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
				if (connection != null) {
					manager.freeConnection("enter" + tenantID, connection);
				}
			} catch (Exception e) {

				throw new EJBException(e.getMessage());
			}
		}
	}

	public String getCustomSearch(String tenantID, String modnum, String colnum) {

		PreparedStatement cs = null;
		ResultSet rs = null;
		String sql = "";

		try {
			connection = manager.getConnection("enter", tenantID);
			JSONObject jo = new JSONObject();
			// One query takes, from the ts_moddspqry row for this module and column, the
			// dictionary id and the column's two labels. The labels are repeated on every item
			// row, and modnum and colnum are bound three times, alternating over parameters 1 to
			// 6.
			sql = "select c_nam,(select c_colcurnam from ts_moddspqry where c_modnum=?"
					+ " and c_colnum=?), "
					+ "(select c_colenam from ts_moddspqry where c_modnum=?"
					+ " and c_colnum=?) "
					+ " from ts_cdsdtl where c_cdslst_id = (select c_cdslstid from ts_moddspqry where c_modnum=?"
					+ " and c_colnum=?) order by c_order asc ";
			cs = connection.prepareStatement(sql);
			cs.setString(1, modnum);
			cs.setString(2, colnum);
			cs.setString(3, modnum);
			cs.setString(4, colnum);
			cs.setString(5, modnum);
			cs.setString(6, colnum);
			rs = cs.executeQuery();
			String c_nam = "";
			String namList = "";
			String colcurnam = "";
			String colenam = "";
			while (rs.next()) {
				c_nam = rs.getString("c_nam") == null ? "" : rs.getString(
						"c_nam").trim();
				colcurnam = rs.getString("c_colcurnam") == null ? ""
						: rs.getString("c_colcurnam").trim();
				colenam = rs.getString("c_colenam") == null ? "" : rs
						.getString("c_colenam").trim();

				// Blank names are skipped and the rest are joined with ';' in c_order order; for
				// example, names "Red", "" and "Blue" give "Red;Blue".
				if (!c_nam.equals("")) {
					if (namList.equals("")) {
						namList = c_nam;
					} else {
						namList = namList + ";" + c_nam;
					}
				}
			}
			// The JSON keys are colnum itself (c_colcurnam), colnum + "_en" (c_colenam) and
			// "DropDownValue". The labels are read only inside the loop, so a dictionary without
			// items yields "" for all three.
			jo.put(colnum, colcurnam);
			jo.put(colnum + "_en", colenam);
			jo.put("DropDownValue", namList);
			rs.close();
			cs.close();
			return jo.toString();

		} catch (Exception ex) {

			log.writeLog("ERROR", "", "", "CdsSesEJBBean", "getCustomSearch", ex
					.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			if (connection != null) {
				manager.freeConnection("enter" + tenantID, connection);
			}
		}
	}

	/**
	 * 查询词典项row 返回row合集
	 * 
	 * @param cdslst_id
	 *            --词典ID
	 * @return 词典项row合集
	 */
	public Collection cdsDtlGetLstByID(String tenantID, String cdslst_id) {
		Vector vg = new Vector();
		String strSql = "";
		try {
			connection = manager.getConnection("enter", tenantID);
			strSql = "select * from ts_cdsdtl where c_cdslst_id = ? order by c_order asc ";
			PreparedStatement cs = connection.prepareStatement(strSql);
			cs.setString(1, cdslst_id);
			ResultSet rs = cs.executeQuery();

			int i = 0;
			// Six entries per row: code, name, memo code, self-defined value, c_sysflg and c_dft.
			// Item k therefore starts at index 6k, and unlike cdsDtlGetLst names are returned
			// unescaped.
			while (rs.next()) {
				vg.add(i++, rs.getString("c_cod"));
				vg.add(i++, rs.getString("c_nam"));
				vg.add(i++, rs.getString("c_memcod"));
				vg.add(i++, rs.getString("c_slfdef"));
				vg.add(i++, rs.getString("c_sysflg"));
				vg.add(i++, rs.getString("c_dft"));
			}
			rs.close();
			cs.close();
			manager.freeConnection("enter" + tenantID, connection);
			return vg;
		} catch (Exception ex) {
			log.writeLog("ERROR", "", "", "CdsSesEJBBean", "cdsDtlGetLstByID",
					ex.getMessage());
			throw new EJBException(ex.getMessage());
		}
	}

	/**
	 * Returns "2" without inserting when a dictionary with this exact name exists, "1" after
	 * inserting a new one; database errors throw EJBException.
	 */
	public String doAddCdslst(String tenantID, String cdsname) {
		// cdslst的新建取id值需要查询ts_cdslst最大的id值+1,然后cdslst需要验证下是否有相同
		// 的名称存在
		String returnFlag = "";
		String strSql = "";
		String c_id = "";
		int size = 4;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			connection = manager.getConnection("enter", tenantID);
			strSql = "select c_id from ts_cdslst where c_nam=?";
			st = connection.prepareStatement(strSql);
			st.setString(1, cdsname);
			rs = st.executeQuery();
			// 先检测是否有相同名称存在
			if (rs.next()) {
				returnFlag = "2";
				return returnFlag;
			} else {
				// The new id comes from the largest c_id that the database's isnumeric accepts.
				strSql = "select max(c_id) from ts_cdslst where  isnumeric(c_id)=1";
				// Closing the statement before reusing the variable also closes its result set, as
				// JDBC requires.
				st.close();
				st = connection.prepareStatement(strSql);
				rs = st.executeQuery();
				String id = "";
				while (rs.next()) {
					id = rs.getString(1);
				}
				// The maximum plus one is left-padded with zeros to four characters. For example,
				// "0057" gives 58 and then "0058", while "0999" gives "1000" with no padding;
				// results longer than four digits are not padded either.
				c_id = (Integer.parseInt(id) + 1) + "";
				if ((size - c_id.length()) == 1) {
					c_id = "0" + c_id;
				} else if ((size - c_id.length()) == 2) {
					c_id = "00" + c_id;
				} else if ((size - c_id.length()) == 3) {
					c_id = "000" + c_id;
				}
				// New dictionaries get type 'C', maintenance flag 'Y' and both lengths 0.
				strSql = "insert into ts_cdslst(c_id,c_nam,c_typ,c_mnt,c_codlen,c_namlen)"
						+ " values(?,?,'C','Y',0,0)";
				st.close();
				st = connection.prepareStatement(strSql);
				st.setString(1, c_id);
				st.setString(2, cdsname);
				st.executeUpdate();
				returnFlag = "1";
				return returnFlag;
			}
		} catch (SQLException e) {
			log.writeLog("ERROR", "", "", "CdsSesEJBBean", "doAddCdslst", e
					.getMessage());
			throw new EJBException(e.getMessage());
		} finally {
			// Runs on every path, including the early "2" return: the statement and result set are
			// closed, then the connection goes back to the pool.
			if (st != null)
				try {
					st.close();
				} catch (SQLException e) {

					e.printStackTrace();
				}
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {

					e.printStackTrace();
				}
			if (connection != null) {
				manager.freeConnection("enter" + tenantID, connection);
			}
		}
	}
}
