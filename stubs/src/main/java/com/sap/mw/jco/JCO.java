/*
 * Stand-in for the outside connector library com.sap.mw.jco: clients, client pools, function
 * metadata and function calls, with only the members that this project calls. A call is not sent
 * over a network: Client.execute hands it to the backend stand-in (kwbackend.Backend), which
 * answers in process from its data file.
 */
package com.sap.mw.jco;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kwbackend.Backend;

public class JCO {

  /** Exception group of a logon that the backend refuses. */
  public static final int LOGON_FAILURE = 103;
  /** Exception group of a pool that has no free connection left. */
  public static final int RESOURCE = 106;

  private static final PoolManager globalPools = new PoolManager("global");
  private static final Map poolManagers = new HashMap();

  /** Returns a client that is not connected yet; the logon happens in connect(). */
  public static Client createClient(Properties logonProps) {
    return new Client(logonProps, null);
  }

  /** Gives a pooled client back to its pool, or closes a client of its own. */
  public static void releaseClient(Client client) {
    if (client.isPooled()) {
      client.pool.release(client);
    } else {
      client.disconnect();
    }
  }

  public static void removeClientPool(String poolName) {
    globalPools.removeClientPool(poolName);
  }

  public static synchronized PoolManager createPoolManager(String name) {
    PoolManager manager = (PoolManager) poolManagers.get(name);
    if (manager == null) {
      manager = new PoolManager(name);
      poolManagers.put(name, manager);
    }
    return manager;
  }

  /** The function metadata of the system behind the pools of the manager. */
  public static IRepository createRepository(String name, String poolName, PoolManager manager) {
    return new IRepository() {
      public IFunctionTemplate getFunctionTemplate(String functionName) {
        // The name, pool name and manager are ignored here; real JCo reads the metadata from the
        // system through a connection of the named pool.
        return Backend.get().getFunctionTemplate(functionName.toUpperCase());
      }
    };
  }

  /** Unchecked error of the connector and of the backend, with group and key. */
  public static class Exception extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final int group;
    private final String key;

    public Exception(int group, String key, String message) {
      super(message);
      this.group = group;
      this.key = key;
    }

    public int getGroup() {
      return group;
    }

    public String getKey() {
      return key;
    }

    public String toString() {
      return getClass().getName() + ": (" + group + ") " + key + ": " + getMessage();
    }
  }

  /** A connection to the backend, logged on with the properties it was created with. */
  public static class Client {
    private final Properties props = new Properties();
    private final Pool pool;
    private boolean alive = false;
    private boolean inUse = false;

    Client(Properties logonProps, Pool pool) {
      for (Object key : logonProps.stringPropertyNames()) {
        props.setProperty((String) key, logonProps.getProperty((String) key));
      }
      this.pool = pool;
    }

    /** Logs on with user, passwd and lang; a refused logon throws group LOGON_FAILURE. */
    public void connect() {
      // The logon is checked against the data file in process; real JCo opens a connection to the
      // system here.
      Backend.get().logon(getUser(), getProperty("passwd"), getProperty("lang"));
      alive = true;
    }

    public void disconnect() {
      // This only clears the flag; real JCo closes the connection.
      alive = false;
    }

    public boolean isAlive() {
      return alive;
    }

    public boolean isPooled() {
      return pool != null;
    }

    public void execute(Function function) {
      if (!alive) {
        throw new Exception(0, "NOT_CONNECTED", "The client is not connected");
      }
      Backend.get().execute(this, function);
    }

    /** A logon property, by its short name or as jco.client.name. */
    public String getProperty(String name) {
      String value = props.getProperty(name);
      return value != null ? value : props.getProperty("jco.client." + name);
    }

    public String getUser() {
      String user = getProperty("user");
      return user == null ? null : user.toUpperCase();
    }
  }

  /** The pools of one manager, each by name. */
  public static class PoolManager {
    private final String name;
    private final Map pools = new HashMap();

    PoolManager(String name) {
      this.name = name;
    }

    public synchronized void addClientPool(String poolName, int maxConnections, Properties logonProps) {
      if (pools.containsKey(poolName)) {
        throw new Exception(0, "POOL_EXISTS", "Pool " + poolName + " already exists in " + name);
      }
      pools.put(poolName, new Pool(poolName, maxConnections, logonProps));
    }

    /** A connected client of the pool; an exhausted pool throws group RESOURCE. */
    public Client getClient(String poolName) {
      Pool pool = getPool(poolName);
      if (pool == null) {
        throw new Exception(0, "NO_POOL", "Pool " + poolName + " does not exist in " + name);
      }
      return pool.acquire();
    }

    public void releaseClient(Client client) {
      if (client.pool != null) {
        client.pool.release(client);
      }
    }

    public synchronized Pool getPool(String poolName) {
      return (Pool) pools.get(poolName);
    }

    public synchronized void removePool(String poolName) {
      if (pools.remove(poolName) == null) {
        throw new Exception(0, "NO_POOL", "Pool " + poolName + " does not exist in " + name);
      }
    }

    public void removeClientPool(String poolName) {
      removePool(poolName);
    }
  }

  /** Up to a maximum of connections with one logon; released ones are handed out again. */
  public static class Pool {
    private final String name;
    private final Properties logonProps;
    private final List idle = new ArrayList();
    private int maxConnections;
    private int size = 0;
    private int used = 0;
    private int maxUsed = 0;

    Pool(String name, int maxConnections, Properties logonProps) {
      this.name = name;
      this.maxConnections = maxConnections;
      this.logonProps = logonProps;
    }

    synchronized Client acquire() {
      if (used >= maxConnections) {
        throw new Exception(RESOURCE, "JCO_ERROR_RESOURCE", "Pool " + name + " is exhausted: "
            + used + " of " + maxConnections + " connections are in use");
      }
      Client client;
      if (idle.isEmpty()) {
        client = new Client(logonProps, this);
        client.connect();
        size++;
      } else {
        client = (Client) idle.remove(idle.size() - 1);
      }
      client.inUse = true;
      used++;
      maxUsed = Math.max(maxUsed, used);
      return client;
    }

    synchronized void release(Client client) {
      if (client.inUse) {
        client.inUse = false;
        used--;
        idle.add(client);
      }
    }

    public synchronized int getCurrentPoolSize() {
      return size;
    }

    public synchronized int getMaxUsed() {
      return maxUsed;
    }

    public synchronized int getNumUsed() {
      return used;
    }

    public synchronized void setMaxConnections(int maxConnections) {
      this.maxConnections = maxConnections;
    }
  }

  /** One call of a function module: its import, export and table parameters. */
  public static class Function {
    private final String name;
    private final ParameterList imports;
    private final ParameterList exports;
    private final ParameterList tables;

    public Function(String name, ParameterList imports, ParameterList exports, ParameterList tables) {
      this.name = name;
      this.imports = imports;
      this.exports = exports;
      this.tables = tables;
    }

    public String getName() {
      return name;
    }

    public ParameterList getImportParameterList() {
      return imports;
    }

    public ParameterList getExportParameterList() {
      return exports;
    }

    public ParameterList getTableParameterList() {
      return tables;
    }
  }

  /** A value of a record, with its length. */
  public static class Field {
    private final Object value;
    private final int length;

    Field(Object value, int length) {
      this.value = value;
      this.length = length;
    }

    /** The declared length, else the length of the value. */
    public int getLength() {
      if (length > 0) {
        return length;
      }
      if (value instanceof byte[]) {
        return ((byte[]) value).length;
      }
      return value == null ? 0 : value.toString().length();
    }
  }

  /**
   * Named values in order. A record created with field names holds those fields only (a name
   * written "NAME:n" declares length n); one created without takes any name that is set.
   */
  public static class Record {
    private final String name;
    private final List names = new ArrayList();
    private final Map lengths = new HashMap();
    private final boolean fixed;
    Map values = new LinkedHashMap();

    Record(String name, String[] fields) {
      this.name = name;
      this.fixed = fields != null;
      if (fields != null) {
        for (int i = 0; i < fields.length; i++) {
          String[] parts = fields[i].split(":");
          names.add(parts[0]);
          if (parts.length > 1) {
            lengths.put(parts[0], Integer.valueOf(parts[1]));
          }
        }
      }
    }

    public String getName() {
      return name;
    }

    public int getFieldCount() {
      return names.size();
    }

    public String getName(int index) {
      return (String) names.get(index);
    }

    Map current() {
      return values;
    }

    private String check(String field) {
      if (!names.contains(field)) {
        if (fixed) {
          throw new Exception(0, "FIELD_NOT_FOUND", "Field " + field + " is not a member of " + name);
        }
        names.add(field);
      }
      return field;
    }

    public void setValue(Object value, String field) {
      current().put(check(field), value);
    }

    public void setValue(String value, String field) {
      setValue((Object) value, field);
    }

    public void setValue(int value, String field) {
      setValue((Object) Integer.valueOf(value), field);
    }

    /** Keeps a copy, as the caller may reuse its buffer for the next row. */
    public void setValue(byte[] value, String field) {
      setValue((Object) (value == null ? null : value.clone()), field);
    }

    public Object getValue(String field) {
      return current().get(field);
    }

    public Object getValue(int index) {
      return getValue(getName(index));
    }

    /** The value as text; "" when it is not set. */
    public String getString(String field) {
      Object value = getValue(field);
      return value == null ? "" : value.toString();
    }

    public String getString(int index) {
      return index < getFieldCount() ? getString(getName(index)) : "";
    }

    public Field getField(String field) {
      Integer length = (Integer) lengths.get(check(field));
      return new Field(getValue(field), length == null ? 0 : length.intValue());
    }
  }

  /** The scalar, structure and table parameters of one side of a function. */
  public static class ParameterList extends Record {
    public ParameterList() {
      super("PARAMETERS", null);
    }

    public Structure getStructure(String name) {
      return (Structure) getValue(name);
    }

    public Table getTable(String name) {
      return (Table) getValue(name);
    }
  }

  public static class Structure extends Record {
    public Structure(String name, String[] fields) {
      super(name, fields);
    }
  }

  /** Rows of one record type; the field methods act on the current row. */
  public static class Table extends Record {
    private final List rows = new ArrayList();
    private int row = -1;

    public Table(String name, String[] fields) {
      super(name, fields);
    }

    Map current() {
      if (row < 0 || row >= rows.size()) {
        throw new Exception(0, "NO_ROW", "Table " + getName() + " has no current row");
      }
      return (Map) rows.get(row);
    }

    /** Appends an empty row and makes it the current one. */
    public void appendRow() {
      rows.add(new LinkedHashMap());
      row = rows.size() - 1;
    }

    public void deleteAllRows() {
      rows.clear();
      row = -1;
    }

    public int getNumRows() {
      return rows.size();
    }

    public void setRow(int index) {
      row = index;
    }

    public boolean firstRow() {
      row = 0;
      return !rows.isEmpty();
    }

    public boolean nextRow() {
      row++;
      return row < rows.size();
    }
  }
}
