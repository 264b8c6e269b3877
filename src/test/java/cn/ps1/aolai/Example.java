/*
 * Spring configuration that wires the service and mapper packages to a JDBC data source and runs
 * schema.sql against it at startup. It also serves as a walkthrough. main registers column
 * metadata for a DEMO table and builds the table from it. It then inserts, lists, updates, reads
 * and deletes rows through AolaiService, printing each result.
 */
package cn.ps1.aolai;

import cn.ps1.aolai.service.AolaiService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * 示例：宿主应用如何装配本库（测试用同一装配）。
 * 库地址、用户、密码取系统属性db.url、db.user、db.password，默认本机。
 */
@Configuration
@ComponentScan("cn.ps1.aolai.service")
@MapperScan("cn.ps1.aolai.dao")
public class Example {

  @Bean
  public DataSource dataSource() {
    // Opens a fresh JDBC connection on every request, with no pooling. The system properties let
    // the demo point at another database.
    return new DriverManagerDataSource(
        System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/aolai"),
        System.getProperty("db.user", "aolai"),
        System.getProperty("db.password", "aolai"));
  }

  @Bean
  public SqlSessionFactoryBean sqlSessionFactory(DataSource ds) {
    SqlSessionFactoryBean factory = new SqlSessionFactoryBean();
    factory.setDataSource(ds);
    return factory;
  }

  // 加载GMETA
  @Bean
  public DataSourceInitializer schema(DataSource ds) {
    // The initializer runs the script when the context starts, before main or any test reaches the
    // service, so the script's tables exist first.
    ResourceDatabasePopulator sql = new ResourceDatabasePopulator(new ClassPathResource("schema.sql"));
    sql.setSqlScriptEncoding("UTF-8");
    DataSourceInitializer init = new DataSourceInitializer();
    init.setDataSource(ds);
    init.setDatabasePopulator(sql);
    return init;
  }

  /**
   * Builds one column-metadata row for DEMO. Its keys are the column name, the alias used in
   * record maps, the SQL type, the primary-key flag and the sort position.
   */
  static Map<String, Object> meta(String field, String alias, String type, String pkey, int sort) {
    Map<String, Object> meta = new HashMap<>();
    meta.put("table", "DEMO");
    meta.put("field", field);
    meta.put("alias", alias);
    meta.put("type", type);
    meta.put("pkey", pkey);
    meta.put("sort", sort);
    return meta;
  }

  /**
   * Record maps are keyed by the aliases registered above, not by column names.
   */
  static Map<String, Object> item(String id, String name) {
    Map<String, Object> item = new HashMap<>();
    item.put("demoId", id);
    item.put("demoName", name);
    return item;
  }

  public static void main(String[] args) {
    try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(Example.class)) {
      AolaiService svc = ctx.getBean(AolaiService.class);
      // Dropping the table first lets main be rerun against the same database.
      if (svc.tableExists("aolai", "DEMO")) svc.dropTable("aolai", "DEMO");
      System.out.println("addMetaData: " + svc.addMetaData(meta("DEMO_ID", "demoId", "VARCHAR(32)", "1", 1), true));
      System.out.println("addMetaData: " + svc.addMetaData(meta("DEMO_NAME", "demoName", "VARCHAR(64)", "", 2), true));
      // Metadata is registered before createTable, whose columns follow it.
      System.out.println("createTable: " + svc.createTable("aolai", "DEMO"));

      System.out.println("addRecord: " + svc.addRecord("DEMO", item("1", "one")));
      List<Map<String, Object>> items = new ArrayList<>();
      items.add(item("2", "two"));
      items.add(item("3", "three"));
      System.out.println("batchAdd: " + svc.batchAdd("DEMO", items));
      System.out.println("findList: " + svc.findList("DEMO", null, null));

      // where selects the row with id 2, and fields holds its new name. The same where then drives
      // findOne and delete, so the last list shows rows 1 and 3.
      Map<String, Object> where = new HashMap<>();
      where.put("demoId", "2");
      Map<String, Object> fields = new HashMap<>();
      fields.put("demoName", "TWO");
      System.out.println("update: " + svc.update("DEMO", fields, where));
      System.out.println("findOne: " + svc.findOne("DEMO", where));
      System.out.println("delete: " + svc.delete("DEMO", where));
      System.out.println("findList: " + svc.findList("DEMO", null, null));
    }
  }
}
