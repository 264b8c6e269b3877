/*
 * Converts callers' alias-keyed maps into column-keyed values, conditions, select lists and sort
 * clauses for the generic AolaiDao statements. The per-table "dto" that drives every conversion
 * comes from GMETA metadata rows and is cached in Redis. A typical public overload resolves the
 * dto with getDto(table) and qualifies the table with getTable(base, table). It then delegates to
 * a private worker that drops keys the dto doesn't know, fills a settings map (table, alias,
 * order, limit, dupl) and calls the DAO. Write results are wrapped by utilsSvc.result. Metadata
 * rows also drive CREATE TABLE column lists, and information_schema answers existence checks.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.dao.AolaiDao;
import cn.ps1.aolai.utils.Const;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AolaiService {
	private static Logger LOG=LoggerFactory.getLogger(AolaiService.class);
	/**
	 * Name of the table that holds one metadata row per column of every managed table.
	 */
	private static final String META="GMETA";
	@Autowired
	private AolaiDao aolaiDao;
	@Autowired
	private RedisService redisSvc;
	@Autowired
	private UtilsService utilsSvc;
	/**
	 * Dto for the metadata table itself: alias to GMETA column. It has no "!" entries, so setAlias
	 * selects all ten columns and no language suffix is ever added.
	 */
	private static Map<String,String> gmeta=new HashMap<String,String>();
	static{
		gmeta.put("field","META_FIELD");
		gmeta.put("alias","META_ALIAS");
		gmeta.put("name","META_NAME");
		gmeta.put("type","META_TYPE");
		gmeta.put("null","META_NULL");
		gmeta.put("i18n","META_I18N");
		gmeta.put("pkey","META_PKEY");
		gmeta.put("width","META_WIDTH");
		gmeta.put("default","META_DEFAULT");
		gmeta.put("sort","META_SORT");
	}
	
	/**
	 * Filters data down to known aliases and maps them to their column names. Empty input or no
	 * known key returns result("2") without touching the database. The "dupl" flag reaches the
	 * mapper only when requested.
	 */
	private Map<String,String> addRecord(String table,Map<String,String> dto,Map<String,Object> data,boolean dupl){
		data=setFieldData(dto,data,true);
		if(utilsSvc.isEmpty(data)) return utilsSvc.result("2");
		Map<String,String> map=new HashMap<String,String>();
		map.put("table",table);
		if(dupl) map.put("dupl","1");
		LOG.info("-> addRecord..."+data);
		return utilsSvc.result(aolaiDao.addOne(map,data)>0);
	}
	
	/**增加**/
	public Map<String,String> addRecord(String table,Map<String,Object> data,boolean dupl){
		return addRecord(table,getDto(table),data,dupl);
	}
	public Map<String,String> addRecord(String table,Map<String,Object> data){
		return addRecord(table,data,false);
	}		
	public Map<String,String> addRecord(String base,String table,Map<String,Object> data,boolean dupl){
		// The SQL uses the base-qualified name, but metadata is looked up by the bare table name.
		return addRecord(getTable(base,table),getDto(table),data,dupl);
	}
	public Map<String,String> addRecord(String base,String table,Map<String,Object> data){
		return addRecord(base,table,data,false);
	}

	/**批量增加**/
	private Map<String,String> batchAdd(String table,Map<String,String> dto,List<Map<String,Object>> items,String lang,boolean dupl){
		if(items.size()==0) return utilsSvc.result("2");
		Map<String,Object> data=items.get(0);
		data.put("i18n",lang);
		data=setFieldData(dto,data,false);
		if(utilsSvc.isEmpty(data)) return utilsSvc.result("2");
		Map<String,String> map=new HashMap<String,String>();
		map.put("table",table);
		if(dupl) map.put("dupl","1");
		LOG.info("->batchAdd..."+map);
		return utilsSvc.result(aolaiDao.batchAdd(map,data,items)>0);
	}	
	public Map<String,String> batchAdd(String base,String table,List<Map<String,Object>> items,String lang,boolean dupl){
		Map<String,String> dto=getDto(table);
		return batchAdd(getTable(base,table),dto,items,lang,dupl);
	}
	public Map<String,String> batchAdd(String table,List<Map<String,Object>> items,String lang,boolean dupl){
		return batchAdd(table,getDto(table),items,lang,dupl);
	}
	public Map<String,String> batchAdd(String table,List<Map<String,Object>> items,String lang){
		return batchAdd(table,items,lang,false);
	}
	public Map<String,String> batchAdd(String table,List<Map<String,Object>> items){
		return batchAdd(table,items,null);
	}
	public Map<String,String> batchAdd(Map<String,String> map){
		List<Map<String,Object>> list=utilsSvc.json2List(map.get("fields"));
		// The duplicate flag is set by the mere presence of the "duplte" key, whatever its value.
		// "fields" must be a JSON array of row objects.
		return batchAdd(map.get("base"),map.get("table"),list,map.get("i18n"),map.containsKey("duplte"));
	}	
	
	/**删除**/
	private Map<String,String> delete(String table,Map<String,String> dto,Map<String,Object> where,String joint){
		Map<String,Object> cond=setCondition(dto,where,joint);
		if(utilsSvc.isEmpty(cond)) return utilsSvc.result("2");
		LOG.info("-> delete..."+cond);
		Map<String,String> map=new HashMap<String,String>();
		map.put("table",table);
		return utilsSvc.result(aolaiDao.delete(map,cond)>0);
	}	
	public Map<String,String> delete(String table,Map<String,Object> where,String joint){
		return delete(table,getDto(table),where,joint);
	}	
	public Map<String,String> delete(String table,Map<String,Object> where){
		return delete(table,getDto(table),where,null);
	}	
	public Map<String,String> delete(String base,String table,Map<String,Object> where,String joint){
		return delete(getTable(base,table),getDto(table),where,joint);
	}	
	public Map<String,String> delete(String base,String table,Map<String,Object> where){
		return delete(base,table,where,null);
	}	
	public Map<String,String> delete(Map<String,String> map){
		Map<String,Object> where=utilsSvc.json2Map(map.get("where"));
		return delete(map.get("base"),map.get("table"),where);
	}

	/**批量删除，逐条按条件删除**/
	private Map<String,String> batchDelete(String table,Map<String,String> dto,List<Map<String,Object>> list){
		int count=0;
		Map<String,String> map=new HashMap<String,String>();
		for(int i=0;i<list.size();i++){
			Map<String,Object> cond=setCondition(dto,list.get(i),null);
			if(utilsSvc.isEmpty(cond)) continue;
			map.put("table",table);
			count+=aolaiDao.delete(map,cond);
		}
		return utilsSvc.result(count>0);
	}
	public Map<String,String> batchDelete(String base,String table,List<Map<String,Object>> list){
		return batchDelete(getTable(base,table),getDto(table),list);
	}
	/**
	 * where is a JSON array string, one condition object per delete.
	 */
	public Map<String,String> batchDelete(String base,String table,String where){
		return batchDelete(base,table,utilsSvc.json2List(where));
	}		
	public Map<String,String> batchDelete(String table,List<Map<String,Object>> list){
		return batchDelete(table,getDto(table),list);
	}
	public Map<String,String> batchDelete(String table,String where){
		return batchDelete(table,utilsSvc.json2List(where));
	}
		
	/**修改**/
	private Map<String,String> update(String table,Map<String,String> dto,Map<String,Object> fields,Map<String,Object> where,String joint){
		Map<String,Object> cond=setCondition(dto,where,joint);
		Map<String,Object> values=setCondition(dto,fields);
		if(utilsSvc.isEmpty(cond)||utilsSvc.isEmpty(values)) return utilsSvc.result("2");
		Map<String,String> map=new HashMap<String,String>();
		map.put("table",table);
		return utilsSvc.result(aolaiDao.update(map,values,cond)>0);
	}
	public Map<String,String> update(String base,String table,Map<String,Object> fields,Map<String,Object> where,String joint){
		Map<String,String> dto=getDto(table);
		return update(getTable(base,table),dto,fields,where,joint);
	}
	public Map<String,String> update(String base,String table,Map<String,Object> fields,Map<String,Object> where){
		return update(base,table,fields,where,null);
	}
	public Map<String,String> update(String table,Map<String,Object> fields,Map<String,Object> where,String joint){
		// A null base makes getTable return the bare table name.
		return update(null,table,fields,where,joint);
	}
	public Map<String,String> update(String table,Map<String,Object> fields,Map<String,Object> where){
		return update(null,table,fields,where,null);
	}
	public Map<String,String> update(Map<String,String> map,String lang) {
		Map<String,Object> fields=utilsSvc.json2Map(map.get("fields"));
		Map<String,Object> where=utilsSvc.json2Map(map.get("where"));
		// Setting "i18n" in both maps makes setCondition add the language suffix to i18n columns
		// in the SET part and in the WHERE part.
		fields.put("i18n",lang);
		where.put("i18n",lang);
		return update(map.get("base"),map.get("table"),fields,where);
	}

	/**查询列表**/
	public List<Map<String,String>> findList(Map<String,String> args,Map<String,Object> where,Map<String,String> order){
		String table=args.get("table");
		Map<String,String> dto=getDto(table);
		String base=args.get("base");
		String alias=args.get("alias");
		String limit=args.get("limit");
		String joint=args.get("joint");
		String i18n=null;
		if(where!=null) i18n=Objects.toString(where.get("i18n"),null);
		Map<String,String> map=new HashMap<String,String>();
		map.put("table",getTable(base,table));
		map.put("alias",setAlias(dto,i18n,alias));
		Map<String,Object> cond=setCondition(dto,where,joint);
		String sort=getOrder(dto,order,i18n);
		if(sort.length()>0) map.put("order",sort);
		// With no limit in args, the configured "limit.rows" value is used.
		if(utilsSvc.isEmpty(limit)) {
			String rows=utilsSvc.getConf("limit.rows");
			map.put("limit",rows);
		}else {
			map.put("limit",limit);
		}
		return aolaiDao.findList(map,cond);
	}
	public List<Map<String,String>> findList(Map<String,String> args,Map<String,Object> where){
		return findList(args,where,null);
	}
	public List<Map<String,String>> findList(String base,String table,String alias,Map<String,Object> where){
		Map<String,String> args=new HashMap<String,String>();
		if(base!=null) args.put("base",base);
		args.put("table",table);
		args.put("alias",alias);
		return findList(args,where,null);
	}
	public List<Map<String,String>> findList(String table,String alias,Map<String,Object> where){
		Map<String,String> args=new HashMap<String,String>();
		args.put("table",table);
		args.put("alias",alias);
		return findList(args,where,null);
	}

	
	/**查询**/
	private Map<String,String> findOne(String table,Map<String,String> dto,Map<String,Object> where,String keys){
		Map<String,Object> cond=setCondition(dto,where,null);
		if(utilsSvc.isEmpty(cond)) return utilsSvc.result("2");
		Map<String,String> map=new HashMap<String,String>();
		String i18n=Objects.toString(where.get("i18n"),null);
		map.put("table",table);
		map.put("alias",setAlias(dto,i18n,keys));
		map=aolaiDao.findOne(map,cond);
		if(map==null) return utilsSvc.result(false);
		return map;
	}
	public Map<String,String> findOne(String base,String table,Map<String,Object> where,String keys){
		return findOne(getTable(base,table),getDto(table),where,keys);
	}
	public Map<String,String> findOne(String base,String table,Map<String,Object> where){
		return findOne(getTable(base,table),getDto(table),where,null);
	}
	public Map<String,String> findOne(String table,Map<String,Object> where,String keys){
		return findOne(null,table,where,keys);
	}	
	public Map<String,String> findOne(String table,Map<String,Object> where){
		return findOne(null,table,where,null);
	}
	public Map<String,String> findOne(Map<String,String> map,String keys){
		Map<String,Object> where=utilsSvc.json2Map(map.get("where"));
		return findOne(map.get("base"),map.get("table"),where,keys);
	}
	public Map<String,String> findOne(Map<String,String> map){
		return findOne(map,null);
	}

	/**查询**/
	private Map<String,String> findOne(String table,Map<String,String> dto,String alias,Map<String,Object> where){
		Map<String,Object> cond=setCondition(dto,where,null);
		Map<String,String> map=new HashMap<String,String>();
		map.put("table",table);
		map.put("alias",alias);
		return aolaiDao.findOne(map,cond);
	}
	public Map<String,String> findOne(String base,String table,String alias,Map<String,Object> where){
		return findOne(getTable(base,table),getDto(table),alias,where);
	}
	public Map<String,String> queryOne(String table,String alias,Map<String,Object> where){
		return findOne(table,getDto(table),alias,where);
	}

	/**查询**/
	public List<Map<String,String>> query(String sql){
		return aolaiDao.query(sql);
	}

	/**判断是否存在**/
	private boolean exists(String table,Map<String,String> dto,Map<String,Object> where,String joint){
		Map<String,Object> cond=setCondition(dto,where,joint);
		Map<String,String> map=new HashMap<String,String>();
		map.put("table",table);
		return aolaiDao.exists(map,cond)>0;
	}
	public boolean exists(String base,String table,Map<String,Object> where,String joint){
		Map<String,String> dto=getDto(table);
		return exists(getTable(base,table),dto,where,joint);
	}
	public boolean exists(String base,String table,Map<String,Object> where){
		return exists(base,table,where,null);
	}
	public boolean exists(String table,Map<String,Object> where,String joint){
		return exists(table,getDto(table),where,joint);
	}
	public boolean exists(String table,Map<String,Object> where){
		return exists(table,getDto(table),where,null);
	}	
	public boolean exists(Map<String,String> map){
		Map<String,Object> where=utilsSvc.json2Map(map.get("where"));
		return exists(map.get("base"),map.get("table"),where);
	}

	/**菜单记录**/
	public List<Map<String,String>> getMenuRole(Map<String,String> map,String args){
		// Writes "alias" into the caller's map. The select list comes from PAGE metadata and the
		// args key, with the language taken from the map's "i18n".
		map.put("alias",setAlias(getDto("PAGE"),map.get("i18n"),args));
		return aolaiDao.getMenuRole(map);
	}
	public List<Map<String,String>> getMenuRole(Map<String,String> map){
		return getMenuRole(map,"getMenuRole");
	}

	/**功能记录**/
	public List<Map<String,String>> getActionRole(Map<String,String> map,String args){
		map.put("alias",setAlias(getDto("ACTION"),map.get("i18n"),args));
		return aolaiDao.getActionRole(map);
	}
	public List<Map<String,String>> getActionRole(Map<String,String> map){
		return getActionRole(map,"getActionRole");
	}
	
	/**CONF**/
	public Map<String,String> getConf(String base,String confTag){
		// Selects CONF rows with the given confTag and folds them into a confKey to confVal map.
		Map<String,Object> where=new HashMap<String,Object>();	
		where.put("confTag",confTag);
		List<Map<String,String>> list=findList(base,"CONF","getConfList",where);		
		return utilsSvc.list2Map(list,"confKey","confVal");
	}
	
	/**PARAM**/
	public String getParam(String base,String paramKey) {
		Map<String,Object> where=new HashMap<String,Object>();	
		where.put("paramKey",paramKey);
		// Reads "parmVal" from the result of the keyed findOne.
		Map<String,String> result=findOne(base,"PARAM",where,"getParamList");
		return result.get("parmVal");
	}

	/**多语言字段名（字段名加语言后缀）**/
	private String i18n(Map<String,String> dto,String key,String lang){
		String field=dto.get(key);
		if(lang!=null&&dto.containsKey(key+"!i")){
			field += "_"+lang;
		}
		return field;
	}
	/**
	 * With no order map, joins the columns of every alias whose "!p" entry is "1", in HashMap
	 * order and without a language suffix. Otherwise each known order key becomes its column plus
	 * a direction, e.g. {name:"desc"} gives "USER_NAME DESC".
	 */
	private String getOrder(Map<String,String> dto,Map<String,String> data,String lang){
		String str="";
		if(data==null||data.isEmpty()){
			for(Entry<String,String>e:dto.entrySet()){
				String key=e.getKey();
				if(key.indexOf("!p")>0){
					if("1".equals(e.getValue())){
						if(str.length()>0) str+=",";
						key=key.substring(0,key.indexOf("!p"));
						str+=dto.get(key);
					}
				}
			}
			return str;
		}
		for(Entry<String,String>e:data.entrySet()){
			String key=e.getKey();
			if(dto.containsKey(key)){
				if(str.length()>0) str+=",";
				String field=i18n(dto,key,lang);
				str+=(field+" "+sortDirection(e.getValue()));
			}
		}
		return str;
	}
	/**
	 * Only ASC or DESC, in any case, pass through. Any other text becomes empty, so the column
	 * uses the database's default order.
	 */
	private String sortDirection(String dir){
		if(dir==null) return "";
		String d=dir.trim();
		if("DESC".equalsIgnoreCase(d)) return "DESC";
		if("ASC".equalsIgnoreCase(d)) return "ASC";
		return "";
	}
	private Map<String,Object> setCondition(Map<String,String> dto,Map<String,Object> params){
		return setCondition(dto,params,null);
	}
	/**
	 * Returns params itself when it is empty or null. Each known key becomes column plus operator:
	 * "USER_ID=" with no joint, or " like" appended to give "USER_NAME like". Keys missing from
	 * the dto, "i18n" included unless it is a column alias, are dropped.
	 */
	private Map<String,Object> setCondition(Map<String,String> dto,Map<String,Object> params,String joint){
		if(utilsSvc.isEmpty(params)) return params;
		Map<String,Object> cond=new HashMap<String,Object>();
		joint=joint==null?"=":" "+joint;
		for(Entry<String,Object> e : params.entrySet()){
			String key=e.getKey();
			if(!dto.containsKey(key)) continue;
			key=i18n(dto,key,Objects.toString(params.get("i18n"),null));
			cond.put(key+joint,e.getValue());
		}
		return cond;
	}
	/**
	 * Returns null for empty input. isVal chooses between column to value, for inserts, and column
	 * to alias name, for batch inserts.
	 */
	private Map<String,Object> setFieldData(Map<String,String> dto,Map<String,Object> params,boolean isVal){
		if(utilsSvc.isEmpty(params)) return null;
		Map<String,Object> data=new HashMap<String,Object>();
		for(Entry<String,Object> e : params.entrySet()){
			String key=e.getKey();
			if(!dto.containsKey(key)) continue;
			key=i18n(dto,key,Objects.toString(params.get("i18n"),null));
			data.put(key,isVal?e.getValue():e.getKey());
		}
		return data;
	}	
	/**
	 * Selects every plain alias. Keys containing "!" are dto attributes, not columns.
	 */
	private String setAlias(Map<String,String> dto,String lang){
		String alias="";
		for(Entry<String,String> e : dto.entrySet()){
			String key=e.getKey();
			if(key.contains("!")) continue;
			if(alias.length()>0) alias+=",";
			alias+=setAlias(dto,key,e.getValue(),lang);
		}
		return alias;
	}
	/**
	 * args names an entry resolved by utilsSvc.getArgs into pipe-separated aliases, e.g. "id|name"
	 * gives "USER_ID as 'id',USER_NAME as 'name'". An empty args or an empty resolved value
	 * selects all columns.
	 */
	private String setAlias(Map<String,String> dto,String lang,String args){
		if(utilsSvc.isEmpty(args)) return setAlias(dto,lang);
		String val=utilsSvc.getArgs(args);
		if(val.length()==0) return setAlias(dto,lang);
		String[] arr=val.split("\\|");
		String alias="";
		for(int i=0;i<arr.length;i++){
			if(i>0) alias+=",";
			alias+= setAlias(dto,arr[i],dto.get(arr[i]),lang);
		}
		return alias;
	}
	/**
	 * A type starting with T plus more, such as TIMESTAMP, is formatted as a date string. Types
	 * starting with I, D, B or S, such as INT or DECIMAL(10,2), are cast to CHAR. Only other typed
	 * columns get the language suffix, and columns without a "!t" entry are used as is.
	 */
	private String setAlias(Map<String,String> dto,String key,String val,String lang){
		String type=dto.get(key+"!t");
		if(type!=null){
			if(type.matches("T.+")){
				val="DATE_FORMAT("+val+",'%Y-%m-%d %T')";
			}else if(type.matches("[IDBS].+")){
				val="CAST("+val+" AS CHAR)";
			}else if(lang!=null&&dto.containsKey(key+"!i")){
				val += "_"+lang;
			}
		}
		return val+" as '"+key+"'";
	}
	public String getFieldAlias(List<Map<String,String>> meta,String lang){
		return setAlias(getDto(meta),lang);
	}
	/**
	 * Redis key is "m."+table. On a miss the dto is rebuilt from GMETA and cached for
	 * Const.TEN_HH. A table without metadata yields null, and that null is not cached.
	 */
	private Map<String,String> getDto(String table){
		String key="m."+table;
		Map<String,String> dto=redisSvc.hmget(key);
		if(dto==null){
			dto=getDto(getMetaList(table));
			if(dto!=null) redisSvc.hmset(key,dto,Const.TEN_HH);
		}
		return dto;
	}
	/**
	 * Each metadata row adds alias to field, "!t" for type, "!p" for pkey, and "!i" only when i18n
	 * is "1". Every row must have a non-null i18n value.
	 */
	private Map<String,String> getDto(List<Map<String,String>> metaList){
		if(metaList.size()==0) return null;
		Map<String,String> dto=new HashMap<String,String>();
		for(int i=0;i<metaList.size();i++){
			Map<String,String> meta=metaList.get(i);
			String alias=meta.get("alias");
			dto.put(alias,meta.get("field"));
			dto.put(alias+"!t",meta.get("type"));
			dto.put(alias+"!p",meta.get("pkey"));
			if(meta.get("i18n").equals("1")){
				dto.put(alias+"!i",meta.get("i18n"));
			}
		}
		return dto;
	}
	private List<Map<String,String>> getMetaList(String table){
		Map<String,String> map=new HashMap<String,String>();
		Map<String,Object> cond=new HashMap<String,Object>();
		map.put("table",META);
		// Rows come back keyed by gmeta's aliases (field, alias, type, and so on) and sorted by
		// META_SORT.
		map.put("alias",setAlias(gmeta,null));
		map.put("order","META_SORT");
		cond.put("META_TABLE=",table);
		return aolaiDao.findList(map, cond);
	}
	public List<Map<String,String>> getMetaData(String args) {
		args=utilsSvc.getArgs(args);
		Map<String,String> map=new HashMap<String,String>();
		Map<String,Object> cond=new HashMap<String,Object>();
		map.put("table",META);
		map.put("alias",setAlias(gmeta,null));
		map.put("order","META_SORT");
		// Builds an IN list from pipe-separated aliases: "id|name" becomes ('id','name').
		// Backslashes and quotes are doubled before the pipes are replaced.
		cond.put("META_ALIAS in","('"+args.replace("\\","\\\\").replace("'","''").replace("|","','")+"')");
		return aolaiDao.findList(map,cond);
	}
	
	/**拼接库名与表名**/
	public String getTable(Map<String,String> map,String table){
		return getTable(utilsSvc.getBase(map),table);
	}
	public String getTable(String base,String table){
		// "db1" with "USER" gives "db1.USER"; a null base leaves the name unqualified.
		return base==null?table:base+"."+table;
	}
	
	/**表管理**/
	private Map<String,String> getMetaDto(){
		// A copy, so adding the "table" entry never changes the static gmeta.
		Map<String,String> map=new HashMap<String,String>();
		map.putAll(gmeta);
		map.put("table","META_TABLE");
		return map;
	}
	public Map<String,String> addMetaData(Map<String,Object> data,boolean dupl){
		return addRecord(META,getMetaDto(),data,dupl);
	}
	public Map<String,String> delMetaData(List<Map<String,Object>> list){
		return batchDelete(META,getMetaDto(),list);
	}
	public List<Map<String,String>> getMetaTable(){
		return aolaiDao.getMetaTable();
	}
	public boolean tableExists(String base,String table){
		Map<String,String> map=new HashMap<String,String>();
		Map<String,Object> cond=new HashMap<String,Object>();
		cond.put("TABLE_SCHEMA=",base);
		cond.put("TABLE_NAME=",table);
		map.put("table","information_schema.TABLES");		
		return aolaiDao.exists(map,cond)>0;
	}
	/**
	 * The second argument is matched against COLUMN_NAME in any table of the schema.
	 */
	public boolean columnExists(String base,String table){
		Map<String,String> map=new HashMap<String,String>();
		Map<String,Object> cond=new HashMap<String,Object>();
		cond.put("TABLE_SCHEMA=",base);
		cond.put("COLUMN_NAME=",table);
		map.put("table","information_schema.COLUMNS");		
		return aolaiDao.exists(map,cond)>0;
	}
	public Map<String,String> dropTable(String base,String table){
		Map<String,String> map=new HashMap<String,String>();
		map.put("table",getTable(base,table));
		aolaiDao.drop(map);
		// Removes the cached dto so that later calls reread the metadata. The method returns
		// result(true) without inspecting the drop.
		redisSvc.del("m."+table);
		return utilsSvc.result(true);
	}
	public Map<String,String> createTable(String base,String table){
		Map<String,String> map=new HashMap<String,String>();
		map.put("table",getTable(base,table));
		map.put("fields",getMetaSql(getMetaList(table)));
		LOG.debug("-> createTable..."+map);
		aolaiDao.create(map);
		return utilsSvc.result(true);
	}
	/**
	 * Each i18n column expands into one column per locale, e.g. USER_NAME VARCHAR(20) with locales
	 * zh and en gives "USER_NAME_zh VARCHAR(20),USER_NAME_en VARCHAR(20)". "null" equal to "1"
	 * adds NOT NULL, a non-empty default adds DEFAULT, and every pkey column, each locale variant
	 * included, joins the trailing PRIMARY KEY clause.
	 */
	private String getMetaSql(List<Map<String,String>> meta){
		String sql="";
		String pkey="";
		String[] lang=utilsSvc.locales();
		for(int i=0;i<meta.size();i++){
			if(i>0) sql+=",";			
			Map<String,String> map=meta.get(i);
			if(map.get("i18n").equals("1")){
				for(int j=0;j<lang.length;j++){
					if(j>0) sql+=",";
					String field=map.get("field")+"_"+lang[j];
					sql+=(field+" "+map.get("type"));
					if(map.get("null").equals("1")){
						sql+=" NOT NULL";
					}
					if(map.get("pkey").equals("1")){
						if(pkey.length()>0) pkey+=",";
						pkey+=field;
					}
					if(map.get("default").length()>0){
						sql+=" DEFAULT "+map.get("default");
					}
				}
			}else{
				String field=map.get("field");
				sql+=(field+" "+map.get("type"));
				if(map.get("null").equals("1")){
					sql+=" NOT NULL";
				}
				if(map.get("pkey").equals("1")){
					if(pkey.length()>0) pkey+=",";
					pkey+=field;
				}
				if(map.get("default").length()>0){
					sql+=" DEFAULT "+map.get("default");
				}
			}
		}
		if(pkey.length()>0){
			sql+=",PRIMARY KEY ("+pkey+")";
		}
		return sql;
	}
}
