package unnamed;

public final class Steering {
	public int x,y ;
	public static int MODE_IDLE=0,MODE_ACTIVE=1,MODE_DONE=2;
	public int mode=0;
	public int spawnX,spawnY;
	public int[] trail;
	public int turnDelay;
	public int heading,angle;
	public int counter,timer;
	public int path,blinkBits,lifeTimer;
	public int[] typeData;
	public final void moveTo(final int x1,final int y1){
		int newHeading;
		final int x0 = x , y0 = y ;
		if (x0==x1&&y0==y1){
			newHeading = this.heading;//no motion.
		}else{//motion 
			//relative direction 
			final int rx=x1-x0, ry=y1-y0;
			// Heading 0 is negative y and counts clockwise in 16 steps: 4 is positive x, 8
			// positive y, 12 negative x.
			if (rx==0){
				 newHeading=ry<0?0:8;
			}else{
				// slope in 10 bit fixed point, split into 16 directions
				final int slope =  ( (ry<<10)  /  (rx))  ;
				int direction=0;
				// Thresholds are tan of 11.25°, 33.75°, 56.25° and 78.75° times 1024, the borders
				// between 22.5° directions.
				if (slope<-204){
					if (slope<-1533){
						if (slope<-5148){
							direction=0;
						}else{
							direction=1;
						}
					}else{
						if (slope<-684){
							direction=2;
						}else{
							direction=3;
						}
					}
				}else if (slope<684){
					if (slope<204){
						direction=4;
					}else
						direction = 5;
				}else if (slope<5148){
					if (slope<1533){
						direction = 6;
					}else
						direction = 7;
				}else {
					direction=8;
				}
				// Leftward motion takes the opposite half; 16 wraps to 0.
				if (rx<0) direction+=(8);
				if (direction>15){
					direction=0;
				}
				newHeading=direction;
			}
		}
		
		this.heading=newHeading;
		this.x = x1;
		this.y = y1;
	}

	/**
	 * Shared by every instance, so steerToward calls must not run concurrently.
	 */
	private static   Point toTarget = new Point();
	/**
	 * steers towards a point
	 * @param targetX
	 * @param targetY
	 */
	public final void steerToward(int targetX,int targetY){

			final int relx= targetX-(this.x),rely= targetY-(this.y);
			
			toTarget.set(relx,rely);
			toTarget.normalize();
			// the angle has 1024 steps per full rotation
			// (tx,ty) is the normal of the heading: the dot product tells on which side the target lies
			final int tx=(-MathUtil.sin(angle));
			final int ty=(MathUtil.cos(angle));
			final int dotSide = toTarget.dot(tx,ty);
			// Within ±50 the target counts as ahead or behind; each turn is 17 of 1024 steps,
			// about 6°.
			if ((dotSide)<-50){
				angle-=(17);
				if (angle<0)
					angle+=1024;
			}
			else
				if ((dotSide)>50){
			
					angle+=(17);
					if (angle>1024)
						angle-=1024;
				}
			else {
				// Only beyond 5000 units does a target behind turn the steerer around.
				if ((relx*relx) + (rely*rely)>25000000){
				toTarget.normalize();

				final int dotAhead = toTarget.dot(ty, -tx); // along the heading: turn when the target lies behind
				if ((dotAhead)<0){
					angle+=(17);
					if (angle>1024)
						angle-=1024;
				}
				
				}
				
			}
			x+= (MathUtil.cos(angle)*(439))>>10; 
			y+= (MathUtil.sin(angle)*(439))>>10;
			// 64 angle steps per heading, headings are offset by a quarter turn
			heading = (angle>>6);

			heading += 4;
			if (heading>15){
				heading -=16;
				
			}
		
	}
	/**
	 * derives the angle from the heading and activates steering 
	 */
	public final void resetAngle(){
		// Inverse of the mapping in steerToward: heading 4 gives angle 0, heading 0 gives 768.
		angle = (heading*64);
		angle-=(256);
		if (angle<0)angle+=1024;
		mode= MODE_ACTIVE;
	}


}
