/*
 * Integration tests for AolaiService on a live database and Redis, wired through Example. Before
 * each test the Redis metadata cache is flushed and T_ITEM metadata is registered. Six tables are
 * then dropped and recreated empty, so no test sees another's rows. Status "1" means success, "0"
 * means nothing found or changed, and "2" means unusable input.
 */
package cn.ps1.aolai.service;

import static org.junit.Assert.*;

import cn.ps1.aolai.Example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import redis.clients.jedis.Jedis;

/**
 * 在本机MariaDB与Redis上，经Example的装配测试AolaiService
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes=Example.class)
public class AolaiServiceTest {
	private static final String BASE="aolai";
	private static final String ITEM="T_ITEM";
	@Autowired
	private AolaiService svc;
	@Autowired
	private RedisService redisSvc;
	@Autowired
	private ConfService confSvc;

	/**
	 * kv alternates key and value. Keys are cast to String, and an odd-length array fails on the
	 * missing last value.
	 */
	private static Map<String,Object> map(Object... kv){
		Map<String,Object> map=new HashMap<String,Object>();
		for(int i=0;i<kv.length;i+=2) map.put((String)kv[i],kv[i+1]);
		return map;
	}
	private static Map<String,String> args(String... kv){
		Map<String,String> map=new HashMap<String,String>();
		for(int i=0;i<kv.length;i+=2) map.put(kv[i],kv[i+1]);
		return map;
	}
	private Map<String,Object> meta(String table,String field,String alias,String type,String pkey,String i18n,int sort){
		return map("table",table,"field",field,"alias",alias,"type",type,"pkey",pkey,"i18n",i18n,"sort",sort);
	}

	@Before
	public void setUp(){
		// Deletes every key starting with "m.", which tables() shows holds per-table metadata, so
		// each test reloads metadata from the database.
		try(Jedis jedis=new Jedis(confSvc.getConf("redis.host"),Integer.parseInt(confSvc.getConf("redis.port")))){
			for(String key:jedis.keys("m.*")) jedis.del(key);
		}
		svc.addMetaData(meta(ITEM,"ITEM_ID","itemId","VARCHAR(32)","1","",1),true);
		// i18n "1" makes ITEM_NAME a per-language column: tables() expects ITEM_NAME_ZH and
		// ITEM_NAME_EN but no plain ITEM_NAME.
		svc.addMetaData(meta(ITEM,"ITEM_NAME","itemName","VARCHAR(64)","","1",2),true);
		svc.addMetaData(meta(ITEM,"ITEM_QTY","itemQty","INT","","",3),true);
		// Metadata is registered before these tables are rebuilt. Dropping an existing table first
		// means createTable always starts from nothing.
		String[] tables={ITEM,"CONF","PARAM","PAGE","ACTION","ROLE_ACTION"};
		for(String table:tables){
			if(svc.tableExists(BASE,table)) svc.dropTable(BASE,table);
			svc.createTable(BASE,table);
		}
	}

	private void addItems(){
		List<Map<String,Object>> items=new ArrayList<Map<String,Object>>();
		items.add(map("itemId","1","itemName","苹果","itemQty","5"));
		items.add(map("itemId","2","itemName","青果","itemQty","7"));
		items.add(map("itemId","3","itemName","梨","itemQty","6"));
		assertEquals("1",svc.batchAdd(BASE,ITEM,items,"ZH",false).get("status"));
	}

	@Test
	public void addRecord(){
		assertEquals("1",svc.addRecord(ITEM,map("itemId","1","itemName","苹果","itemQty","5","i18n","ZH")).get("status"));
		// The same id is sent again with the true flag. The test expects the existing row to be
		// updated, quantity 5 becoming 8, while its unmentioned name stays.
		assertEquals("1",svc.addRecord(BASE,ITEM,map("itemId","1","itemQty","8","i18n","ZH"),true).get("status"));
		Map<String,String> one=svc.findOne(ITEM,map("itemId","1","i18n","ZH"));
		assertEquals("8",one.get("itemQty"));
		assertEquals("苹果",one.get("itemName"));
		// 没有可用的字段
		assertEquals("2",svc.addRecord(ITEM,map("nothing","1")).get("status"));
	}

	@Test
	public void batchAdd(){
		addItems();
		assertEquals(3,svc.findList(ITEM,null,map("i18n","ZH")).size());
		// duplte "1" with a JSON fields array gives id 1 an EN name alongside its ZH one and
		// inserts id 4, as the following asserts check.
		Map<String,String> args=args("base",BASE,"table",ITEM,"i18n","EN","duplte","1",
				"fields","[{\"itemId\":\"1\",\"itemName\":\"apple\"},{\"itemId\":\"4\",\"itemName\":\"plum\"}]");
		assertEquals("1",svc.batchAdd(args).get("status"));
		assertEquals("apple",svc.findOne(ITEM,map("itemId","1","i18n","EN")).get("itemName"));
		assertEquals("苹果",svc.findOne(ITEM,map("itemId","1","i18n","ZH")).get("itemName"));
		assertTrue(svc.exists(ITEM,map("itemId","4")));
		// An empty list has nothing to insert and yields "2".
		assertEquals("2",svc.batchAdd(ITEM,new ArrayList<Map<String,Object>>()).get("status"));
	}

	@Test
	public void findList(){
		addItems();
		svc.update(ITEM,map("itemName","apple","i18n","EN"),map("itemId","1","i18n","EN"));
		// joint "like" matches with LIKE, so "%果" hits 苹果 (qty 5) and 青果 (qty 7) but not 梨.
		// Ordered by itemQty desc, limit 1 keeps only 青果, and without the limit ids 2 then 1 come
		// back.
		Map<String,String> args=args("base",BASE,"table",ITEM,"joint","like","limit","1");
		Map<String,String> order=args("itemQty","desc");
		List<Map<String,String>> list=svc.findList(args,map("itemName","%果","i18n","ZH"),order);
		assertEquals(1,list.size());
		assertEquals("青果",list.get(0).get("itemName"));
		args.remove("limit");
		list=svc.findList(args,map("itemName","%果","i18n","ZH"),order);
		assertEquals("2",list.get(0).get("itemId"));
		assertEquals("1",list.get(1).get("itemId"));
		assertEquals(2,list.size());
		// 无排序时按主键
		list=svc.findList(BASE,ITEM,null,map("i18n","EN"));
		// Only id 1 has an EN name, set by the update above. id 3 coming last confirms ascending
		// primary-key order.
		assertEquals("apple",list.get(0).get("itemName"));
		assertEquals("3",list.get(2).get("itemId"));
	}

	@Test
	public void findOneAndExists(){
		addItems();
		Map<String,String> one=svc.findOne(BASE,ITEM,map("itemId","3","i18n","ZH"),null);
		assertEquals("梨",one.get("itemName"));
		// A missing id gives "0", while a where holding only i18n has no usable condition and
		// gives "2".
		assertEquals("0",svc.findOne(ITEM,map("itemId","9","i18n","ZH")).get("status"));
		assertEquals("2",svc.findOne(ITEM,map("i18n","ZH")).get("status"));
		// queryOne takes a raw select expression, so the physical column ITEM_NAME_ZH is named
		// directly.
		assertEquals("梨",svc.queryOne(ITEM,"ITEM_NAME_ZH as name",map("itemId","3")).get("name"));
		assertTrue(svc.exists(BASE,ITEM,map("itemId","2")));
		assertFalse(svc.exists(ITEM,map("itemId","9")));
	}

	@Test
	public void update(){
		addItems();
		// fields and where arrive as JSON strings. The language argument EN picks which ITEM_NAME
		// column is written, leaving the ZH name untouched.
		Map<String,String> args=args("base",BASE,"table",ITEM,"fields","{\"itemQty\":\"9\",\"itemName\":\"pear\"}","where","{\"itemId\":\"3\"}");
		assertEquals("1",svc.update(args,"EN").get("status"));
		Map<String,String> one=svc.findOne(ITEM,map("itemId","3","i18n","EN"));
		assertEquals("9",one.get("itemQty"));
		assertEquals("pear",one.get("itemName"));
		assertEquals("梨",svc.findOne(ITEM,map("itemId","3","i18n","ZH")).get("itemName"));
		assertEquals("2",svc.update(ITEM,map("nothing","1"),map("itemId","3")).get("status"));
	}

	@Test
	public void delete(){
		addItems();
		assertEquals("1",svc.delete(args("base",BASE,"table",ITEM,"where","{\"itemId\":\"1\"}")).get("status"));
		assertEquals("0",svc.delete(ITEM,map("itemId","1")).get("status"));
		assertEquals("1",svc.batchDelete(BASE,ITEM,"[{\"itemId\":\"2\"},{\"itemId\":\"3\"}]").get("status"));
		assertFalse(svc.exists(ITEM,new HashMap<String,Object>()));
	}

	@Test
	public void query(){
		addItems();
		// Raw SQL uses physical column names. Quantities 7 and 6 pass ITEM_QTY>5, so ids 2 and 3
		// return in that order.
		List<Map<String,String>> list=svc.query("SELECT ITEM_ID AS id FROM T_ITEM WHERE ITEM_QTY>5 ORDER BY ITEM_ID");
		assertEquals(2,list.size());
		assertEquals("3",list.get(1).get("id"));
	}

	@Test
	public void confAndParam(){
		svc.addRecord(BASE,"CONF",map("confTag","mail","confKey","host","confVal","127.0.0.1"));
		svc.addRecord(BASE,"CONF",map("confTag","mail","confKey","port","confVal","25"));
		svc.addRecord(BASE,"CONF",map("confTag","sms","confKey","port","confVal","80"));
		// parmVal is the alias PARAM_VAL carries in the metadata checked by metaData().
		svc.addRecord(BASE,"PARAM",map("paramKey","title","parmVal","Aolai"));
		// Only the two mail rows come back, as a confKey-to-confVal map, and the sms row sharing
		// key port is excluded.
		Map<String,String> conf=svc.getConf(BASE,"mail");
		assertEquals(2,conf.size());
		assertEquals("25",conf.get("port"));
		assertEquals("Aolai",svc.getParam(BASE,"title"));
		assertNull(svc.getParam(BASE,"none"));
	}

	@Test
	public void menuAndActionRole(){
		for(int i=1;i<=3;i++){
			svc.addRecord(BASE,"PAGE",map("pageId","p"+i,"pageName","页"+i,"pageSort",""+i,"i18n","ZH"));
			svc.addRecord(BASE,"ACTION",map("actionId","a"+i,"actionPage","p"+i,"actionName","功能"+i,"i18n","ZH"));
		}
		svc.addRecord(BASE,"ACTION",map("actionId","a4","actionPage","p1","actionName","功能4","i18n","ZH"));
		// r1 holds a1 (page p1), a4 (page p1) and a2 (page p2). Its menu therefore has two pages,
		// p1 first, and three actions with a4 last although it was granted second. r2 holds only
		// a3 on p3.
		String[][] grants={{"r1","a1"},{"r1","a4"},{"r1","a2"},{"r2","a3"}};
		for(String[] g:grants) svc.addRecord(BASE,"ROLE_ACTION",map("roleId",g[0],"actionId",g[1]));
		List<Map<String,String>> menu=svc.getMenuRole(args("base",BASE,"roleId","r1","i18n","ZH"));
		assertEquals(2,menu.size());
		assertEquals("页1",menu.get(0).get("pageName"));
		assertEquals("p2",menu.get(1).get("pageId"));
		List<Map<String,String>> action=svc.getActionRole(args("base",BASE,"roleId","r1","i18n","ZH"));
		assertEquals(3,action.size());
		assertEquals("功能4",action.get(2).get("actionName"));
		menu=svc.getMenuRole(args("base",BASE,"roleId","r2","i18n","ZH"));
		assertEquals(1,menu.size());
		assertEquals("p3",menu.get(0).get("pageId"));
		action=svc.getActionRole(args("base",BASE,"roleId","r2","i18n","ZH"));
		assertEquals("a3",action.get(0).get("actionId"));
	}

	@Test
	public void metaData(){
		assertEquals("1",svc.addMetaData(meta("T_META","META_A","metaA","VARCHAR(8)","1","",1),true).get("status"));
		svc.addMetaData(meta("T_META","META_B","metaB","INT","","",2),true);
		assertNotNull(utilsFind(svc.getMetaTable(),"T_META"));
		// getParamList：paramKey|parmVal
		List<Map<String,String>> meta=svc.getMetaData("getParamList");
		assertEquals(2,meta.size());
		assertEquals("PARAM_KEY",meta.get(0).get("field"));
		// Builds a select list from metadata rows, each entry written as FIELD as 'alias'.
		String alias=svc.getFieldAlias(meta,"ZH");
		assertTrue(alias.contains("PARAM_KEY as 'paramKey'")&&alias.contains("PARAM_VAL as 'parmVal'"));
		List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
		list.add(map("table","T_META","field","META_A"));
		list.add(map("table","T_META","field","META_B"));
		// Rows are matched by table and field, and removing both columns drops T_META from
		// getMetaTable.
		assertEquals("1",svc.delMetaData(list).get("status"));
		assertNull(utilsFind(svc.getMetaTable(),"T_META"));
	}
	private Map<String,String> utilsFind(List<Map<String,String>> list,String table){
		return new UtilsService().findIn(list,"table",table);
	}

	@Test
	public void tables(){
		assertTrue(svc.tableExists(BASE,ITEM));
		assertTrue(svc.columnExists(BASE,"ITEM_NAME_ZH"));
		assertTrue(svc.columnExists(BASE,"ITEM_NAME_EN"));
		assertFalse(svc.columnExists(BASE,"ITEM_NAME"));
		svc.exists(ITEM,map("itemId","1"));
		// exists() loads T_ITEM metadata into the cache under "m.T_ITEM", and dropTable must clear
		// it, as the null afterwards checks.
		assertNotNull(redisSvc.hmget("m."+ITEM));
		svc.dropTable(BASE,ITEM);
		assertFalse(svc.tableExists(BASE,ITEM));
		assertNull(redisSvc.hmget("m."+ITEM));
	}
}
