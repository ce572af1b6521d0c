/**
 * Caches Sprites by integer id in an IntMap behind a lazily created singleton. queue appends ids
 * to a pending list and restarts progress. preload is called repeatedly with a rising percentage:
 * when progress is at zero it sorts the pending ids ascending, then loads entries up to that share
 * of the list (e.g. 10 ids at 50% loads the first five), and it drops the list once all are
 * loaded. getResource returns the cached sprite or decodes it on demand, and acquire also sets
 * repeat. Ids of -1 are skipped. releaseAll releases every cached sprite and discards the
 * singleton, so getInstance builds a fresh one.
 */
public final class ResourceCache
{

	private int index = 0;
	private int[] ids;
	private IntMap cache;
	private static ResourceCache instance;
	
	static
	{
		new IntMap(101);
	}
	
	public static ResourceCache getInstance()
	{
		return instance == null ? (instance = new ResourceCache()) : instance;
	}
	
	private ResourceCache()
	{
		cache = new IntMap(673);
	}
	
	public final void queue(int[] newIds)
	{
		int[] merged;
		if(ids == null || ids.length == 0)
			merged = newIds;
		else
		{
			merged = new int[ids.length + newIds.length];
			for(int i = 0; i < ids.length; i++)
				merged[i] = ids[i];
			for(int i = 0; i < newIds.length; i++)
				merged[ids.length + i] = newIds[i];
			
		}
		
		ids = merged;
		index = 0;
	}
	
	public final void preload(int percent)
	{
		if(ids == null)
			return;
		
		if(index == 0)
		{
			for(int i = ids.length - 1; i > 0; i--)
				for(int j = 0; j < i; j++)
				{
					if(ids[j] > ids[j + 1])
					{
						int id = ids[j + 1]; 
						ids[j + 1] = ids[j];
						ids[j] = id;
					}
				}
		}
		
		int goal = (Math.min(100, percent) * ids.length) / 100;
		for (; index < goal; index++)
		{
			if(ids[index] != -1)
				ensureLoaded(ids[index]);
		}
		
		if(index >= ids.length)
			ids = null;
	}
	
	private void ensureLoaded(int id)
	{
		if(id == -1)
			return;
		if(cache == null)
			cache = new IntMap(673);
		if(cache.get(id) == null)
			cache.put(id, new Sprite(ImageCache.decodeFrame(id, true)));
	}
	
	public final Sprite getResource(int id)
	{
		if(id == -1)
			return null;
		else
		{
			Sprite resource = null;
			if((resource = (Sprite)cache.get(id)) == null)
			{
				ensureLoaded(id);
				resource = (Sprite)cache.get(id);
			}
			return resource;
		}
	}
	
	public final Sprite acquire(int id, boolean repeat)
	{
		Sprite spr;
		if((spr = getResource(id)) != null)
			spr.setRepeat(repeat);
		return spr;
	}
	
	public final void releaseAll()
	{
		IntMap m = cache;
		
		for(int i = 0; i < m.keys.length; i++)
		{
			if(m.values[i] != null)
			{
				for(int j = 0; j < m.values[i].length; j++)
				{
					((Sprite)m.values[i][j]).release();
					m.values[i][j] = null;
				}
			}
		}
		m.keys = null;
		m.values = null;
		cache = null;
		ids = null;
		instance = null;
	}

}
