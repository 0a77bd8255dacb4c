/*
 * Fixed-capacity pool holding either ints or preallocated Point, Steering or Rect objects, chosen
 * by bits of flags. nextPoint and nextRect hand out the pooled object at the current size instead
 * of allocating, so callers overwrite its fields. removeAt moves removed objects behind the live
 * ones so they are reused. When the pool is full, mode 0 throws, mode 1 drops the oldest entry and
 * reuses its slot, and other modes add nothing.
 */
package unnamed;

public final class PointList {

	/**
	 * flags bits 0-1: 0 throws when full, 1 rolls over, and 2 or 3 ignore further adds.
	 */
	private int mode;
	
	/**
	 * flags bits 4-6: 0 means ints, 16 Point, 32 Steering, 48 Rect. So flags 17 means Points in
	 * rolling mode.
	 */
	final int dataType;
	/**
	 * typeMask & 124 also sees bit 2. When it is set, removeAt fills the hole with the last live
	 * element instead of shifting, so order is not kept.
	 */
	private final int typeMask;
	final int capacity;
	private final int maxIndex;
	/**
	 * Live count. Callers may set it to 0 to recycle every element at once.
	 */
	int size;
	
	int[] ints;
	private Object[] objects;
	
	public PointList(int flags, int capacity){
		
		this.capacity = capacity;
		this.maxIndex = capacity - 1;
		this.size = 0;
		this.mode = flags & 3;
		this.dataType = flags & 112;
		this.typeMask = flags & 127;			
		
		switch(this.dataType){
		
			case 0:
				this.ints = new int[capacity];
				break;
				
			case 16:
				Point[] points = new Point[capacity];
				for(int i = 0; i < capacity; ++i){
					points[i] = new Point();
				}	
				objects = points;
				break;
			
			case 32:
				Steering[] steerings = new Steering[capacity];
				for(int i = 0; i < capacity; ++i){
					steerings[i] = new Steering();
				}
				objects = steerings;
				break;
			
			case 48:
				Rect[] rects = new Rect[capacity];
				for(int i = 0; i < capacity; ++i){
					rects[i] = new Rect();
				}
				objects = rects;
				break;
		}
	}
	
	/**
	 * Returns the new size. In rolling mode it stays at capacity while the oldest value is shifted
	 * out.
	 */
	public final int addInt(int value){
		
		if(this.dataType != 0){
			throw new RuntimeException("WRONG DATATYPE! You may only add elements of type 'int' to this collection");
		}
		
		if(this.mode == 0 && this.size > this.maxIndex){
			throw new RuntimeException("TOO MANY ELEMENTS! this pool is already full");
		}
		
		if(this.size < this.capacity){
			this.ints[this.size] = value;
			++this.size;
		} else if(this.mode == 1){
			System.arraycopy(this.ints, 1, this.ints, 0, this.maxIndex);
			this.ints[this.maxIndex] = value;
		}
		
		return this.size;
	}
	
	public final void set(int index, int value){
		
		if(this.dataType != 0){
			throw new RuntimeException("WRONG DATATYPE! You may only set the value of elements of type 'int'");
		}
		
		if(index >= this.size){
			throw new RuntimeException("NO SUCH ELEMENT! index is outside size");
		} else{
			this.ints[index] = value;
		}
	}
	
	public final Point nextPoint(){
		
		if(this.dataType != 16){
			throw new RuntimeException("WRONG DATATYPE! You may only add elements of type 'Point' to this collection");
		} else{
			return (Point) this.nextObject();
		}
	}
	
	public final Rect nextRect(){
		
		if(this.dataType != 48){
			throw new RuntimeException("WRONG DATATYPE! You may only add elements of type 'Rect' to this collection");
		} else{
			return (Rect) this.nextObject();
		}
	}
	
	/**
	 * Returns null when the pool is full in modes 2 or 3.
	 */
	Object nextObject(){
		if(this.mode == 0 && this.size > this.maxIndex){
			throw new RuntimeException("TOO MANY ELEMENTS! this pool is already full");
		} else{
			Object element = null;
			
			if(this.size < this.capacity){
				element = this.objects[this.size];
				++this.size;
			} else if(this.mode == 1){
				element = this.objects[0];
				System.arraycopy(this.objects, 1, this.objects, 0, this.maxIndex);
				this.objects[this.maxIndex] = element;
			}
			
			return element;
		}
	}
	
	/**
	 * The removed object stays in the array: shifting moves it to the end, and the swap variant
	 * puts it in the last live slot. Either way the pool keeps every instance.
	 */
	public final int removeAt(int index){
		if(this.size <= 0){
			throw new RuntimeException("WRONG SIZE! no elements to remove");
		} else if(index >= this.size){
			throw new RuntimeException("WRONG INDEX! no such element to remove (" + index + " of " + this.size + ")");
		} else{
			if(index < this.size){
				Object removed;								
				switch(this.typeMask & 124){
					case 0:
						System.arraycopy(this.ints, index + 1, this.ints, index, this.maxIndex - index);
						break;
						
					case 4:
						this.ints[index] = this.ints[this.size - 1];
						break;
					
					case 16:
					case 32:
					case 48:
						removed = this.objects[index];
						System.arraycopy(this.objects, index + 1, this.objects, index, this.maxIndex - index);
						this.objects[this.maxIndex] = removed;
						break;
					
					case 20:
					case 36:
					case 52:
						removed = this.objects[index];
						this.objects[index] = this.objects[this.size - 1];
						this.objects[this.size - 1] = removed;
				}
			}
			
			--this.size;
			return this.size;
		}
	}
	
	public final int getSize(){
		return this.size;
	}
	
	public final int lastIndex(){
		return this.size - 1;
	}
	
	/**
	 * Getters check only the array bounds, not size, so an index past size returns a stale value
	 * or a recycled object.
	 */
	public final int getInt(int index){
		return this.ints[index];
	}
	
	public final Point getPoint(int index){
		return (Point)this.objects[index];
	}
	
	public final Steering getSteering(int index){
		return (Steering)this.objects[index];
	}
	
	public final Rect getRect(int index){
		return (Rect)this.objects[index];
	}
	
}
