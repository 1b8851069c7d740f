/*
 * Holds one storage benchmark measurement: a numeric value tagged with a type, a key from a fixed
 * set of internal, external and database operations, and an optional run number. Each key carries
 * a result type and a long name. getKeyString turns the type, key and run into a label, and
 * compareTo orders results by type and then by key.
 */
package com.nornetec.hasapiko.storagetest.model;

import com.nornetec.arielle.model.testdbloaders.PcmaResultTypes;
import com.nornetec.arielle.model.types.ResultType;

//External: Sequential and random write; Rnd and seq read
//Internal: Sequential and random write; Rnd and seq read 

public class StorageResult implements Comparable<StorageResult>
{
	private Type type;
	private Key key;
	private Double value;
	/**
	 * Null when built by the three-argument constructor; only secondary results use it, as a
	 * suffix in getKeyString.
	 */
	private Integer run; //Database result multiedition

	public enum Type
	{
		PRIMARY, SECONDARY;
	}

	public enum Key
	{
		//Keys are generated as pcma result type and a big name (some meaningful name)
		
		SEQ_READ_INT(PcmaResultTypes.PCMA_STORAGE_V2_SEQUENTIAL_READ_INTERNAL, "SEQUENTIAL_READ_INTERNAL"), RND_READ_INT(
				PcmaResultTypes.PCMA_STORAGE_V2_RANDOM_READ_INTERNAL, "RANDOM_READ_INTERNAL"), SEQ_WRITE_INT(
				PcmaResultTypes.PCMA_STORAGE_V2_SEQUENTIAL_WRITE_INTERNAL, "SEQUENTIAL_WRITE_INTERNAL"), RND_WRITE_INT(
				PcmaResultTypes.PCMA_STORAGE_V2_RANDOM_WRITE_INTERNAL, "RANDOM_WRITE_INTERNAL"), SEQ_READ_EXT(
				PcmaResultTypes.PCMA_STORAGE_V2_SEQUENTIAL_READ_EXTERNAL, "SEQUENTIAL_READ_EXTERNAL"), RND_READ_EXT(
				PcmaResultTypes.PCMA_STORAGE_V2_RANDOM_READ_EXTERNAL, "RANDOM_READ_EXTERNAL"), SEQ_WRITE_EXT(
				PcmaResultTypes.PCMA_STORAGE_V2_SEQUENTIAL_WRITE_EXTERNAL, "SEQUENTIAL_WRITE_EXTERNAL"), RND_WRITE_EXT(
				PcmaResultTypes.PCMA_STORAGE_V2_RANDOM_WRITE_EXTERNAL, "RANDOM_WRITE_EXTERNAL"),
				
				SQL_INSERT(PcmaResultTypes.PCMA_STORAGE_V2_SQLITE_INSERT, "DATABASE_INSERT"), 
				SQL_UPDATE(PcmaResultTypes.PCMA_STORAGE_V2_SQLITE_UPDATE, "DATABASE_UPDATE"), 
				SQL_DELETE(PcmaResultTypes.PCMA_STORAGE_V2_SQLITE_DELETE, "DATABASE_DELETE"), 
				SQL_READ(PcmaResultTypes.PCMA_STORAGE_V2_SQLITE_READ, "DATABASE_READ");

		private String bigName;
		private ResultType pcmaResultType;

		/**
		 * The name argument is stored as bigName, so it never shadows the enum's own name(), which
		 * getKeyString returns for primary results.
		 */
		Key(ResultType pcmaResultType, String name)
		{
			this.pcmaResultType = pcmaResultType;
			this.bigName = name;
		}

		public String getBigName()
		{
			return bigName;
		}

		public ResultType getPcmaResultType()
		{
			return pcmaResultType;
		}
	}

	public StorageResult(Type type, Key key, Double value)
	{
		this.type = type;
		this.key = key;
		this.value = value;
		this.run = null;
	}

	public StorageResult(Type type, Key key, Double value, Integer run)
	{
		this.type = type;
		this.key = key;
		this.value = value;
		this.run = run;
	}
	
	
	public Type getType()
	{
		return type;
	}

	public Key getKey()
	{
		return key;
	}

	public Double getValue()
	{
		return value;
	}

	/**
	 * Secondary results get a prefixed long name: SQL_INSERT with run 2 gives
	 * DbgPcma_DATABASE_INSERT_2, or DbgPcma_DATABASE_INSERT when run is null. Primary results
	 * return the constant name, e.g. SQL_INSERT.
	 */
	public String getKeyString()
	{
		if (type == Type.SECONDARY)
		{
			//Creates name depending on run - if does not exist than returns only big name
			String name = "DbgPcma_" + key.bigName;
			return (run!=null) ? name+"_"+run : name;
		}
		else
		{
			return key.name();
		}
	}

	/**
	 * Enums compare by declaration order, so every PRIMARY result sorts before every SECONDARY
	 * one, and within a type keys follow the order declared above. Value and run are ignored, so
	 * two results with the same type and key compare as equal.
	 */
	@Override
	public int compareTo(StorageResult another)
	{
		if (this.getType().compareTo(another.getType()) == 0)
		{
			return this.getKey().compareTo(another.getKey());
		}
		return this.getType().compareTo(another.getType());
	}
}
