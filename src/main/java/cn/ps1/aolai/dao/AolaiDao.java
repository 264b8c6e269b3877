/*
 * Declares the MyBatis mapper operations that the service layer calls. Table DDL takes a single
 * map. Row writes and reads take a "map" of table-level settings plus "data", "list", "cond" or
 * "values" maps, each bound by its @Param name. There is also a raw "sql" query and fixed lookups
 * for menu roles, action roles and the metadata table list.
 */
package cn.ps1.aolai.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface AolaiDao {

	/**建表**/
	void create(Map<String,String> map);

	/**删表**/
	void drop(Map<String,String> map);

	/**修改表**/
	void modify(Map<String,String> map);
	
	/**执行SQL*/
	List<Map<String,String>> query(@Param("sql") String sql);	

	/**插入**/
	int addOne(
			@Param("map")Map<String,String> map,	
			@Param("data")Map<String,Object> data
			);

	/**批量插入**/
	int batchAdd(
			@Param("map")Map<String,String> map,	
			@Param("data")Map<String,Object> data,	
			@Param("list")List<Map<String,Object>> list
			);

	/**查询**/
	Map<String,String> findOne(
			@Param("map")Map<String,String> map,	
			@Param("cond")Map<String,Object> cond
			);

	/**查询列表**/
	List<Map<String,String>> findList(
			@Param("map")Map<String,String> map,	
			@Param("cond")Map<String,Object> cond
			);

	/**更新**/
	int update(
			@Param("map")Map<String,String> map,	
			@Param("values")Map<String,Object> data,
			@Param("cond")Map<String,Object> cond
			);

	/**删除**/
	int delete(
			@Param("map")Map<String,String> map,	
			@Param("cond")Map<String,Object> cond
			);
	
	/**判断是否存在**/
	int exists(
			@Param("map")Map<String,String> map,	
			@Param("cond")Map<String,Object> data
			);
	/**菜单项**/
	List<Map<String,String>> getMenuRole(Map<String,String> map);

	/**功能项**/
	List<Map<String,String>> getActionRole(Map<String,String> map);
	
	/**数据库列表**/
	List<Map<String,String>> getMetaTable();

}
