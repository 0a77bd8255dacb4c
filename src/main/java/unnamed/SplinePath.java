/*
 * Turns timed points into one position per time step. computePath fits a cubic Bezier between
 * consecutive points, using handles derived from neighbouring points. It samples each curve into a
 * shared table of positions and running lengths, then spaces positions along each segment using
 * speeds from chord lengths over time spans. sampleAt reads that table, so it only works after
 * computePath has filled it. The fixed arrays hold at most 40 points.
 */
package unnamed;

public final class SplinePath {
    private int xy[] = new int[ 80];
    private int cp1[] = new int[ 80];
    private int cp2[] = new int[ 80];
    /**
     * Entry k is lut[3k..3k+2] = x, y, length from the segment start. Entry 9*i is point i and
     * entries 9*i+1..9*i+8 are samples of segment i. The length slot of entry 9*(i+1) first holds
     * the full length of segment i.
     */
    private int lut[] = new int[ 1080];
    private int chord[] = new int[ 40];
    private int speed[] = new int[ 40];
    private int n;
    
    // p holds (x, y, time) triples, out receives an (x, y) pair per time step
    public final int computePath( int[] p ,int pointCount,int[] out){
    	SplinePath self = this ;
    	self.n = pointCount ;
    	int[] pi = p ;
    	int i = 0 ;
    	for (;i<self.n;i++){
    		int pointX = pi[(i*3)+0];
    		int pointY = pi[(i*3)+1];
    		self.xy[(i*2)+0]=pointX;
    		self.xy[(i*2)+1]=pointY;
    		self.lut[(i*27)+0]=pointX;
    		self.lut[(i*27)+1]=pointY;
    	}
    	// compute control pts 
    	final int factor = 350 ;
    	int x0=0,y0=0;
    	int x1=0,y1=0 ;
    	x1 = self.xy[0];
    	y1 = self.xy[1];
    	int x2=0,y2=0 ;
    	x2 = self.xy[2];
    	y2 = self.xy[3];
    	
    	// The first point has no predecessor, so its handle sits 350/1024 of the way toward the
    	// second point.
    	self.cp1[0] =  x1+((x2-x1)*factor>>10);
    	self.cp1[1] =  y1+((y2-y1)*factor>>10);
    	
    	i = 4 ;
    	// The middle point is s/2-1. Both its handles are parallel to the prev-to-next line with
    	// length factor times the adjacent chord over hl, about 0.34 of that chord, so the curve
    	// has no corner there.
    	for (int s = i,e=2*self.n;s<e;s+=2){
    		x0=x1;
    		y0=y1;
    		x1=x2;
    		y1=y2;
    		x2=self.xy[s];
    		y2=self.xy[s+1];
    	
    		int l=0;//length 
    		int dx=x0 - x1 ;
    		int dy=y0 - y1 ;
    		l = squareRoot(dx*dx+dy*dy);
    		
    		dx=(x2) - x1 ;
    		dy=(y2) - y1 ;
    		int nl = squareRoot((dx*dx)+(dy*dy));//next length
    		
    		dx=(x2) - x0 ;
    		dy=(y2) - y0 ;
    		int hl= squareRoot((dx*dx)+(dy*dy));//distance between the neighbours 
    		
    		l*=  factor;
    		nl*= factor;
    		// If both neighbours coincide, hl is 0 and the division is skipped; x0 - x2 and y0 -
    		// y2 are then 0, so both handles collapse onto the point.
    		if (hl>0){
    			l=l/hl;
    			nl=nl/hl;
    		}
    		// incoming control point, along the direction from next to previous
    		int px = x1+((x0 - x2)*l>>10);
			int py = y1+((y0 - y2)*l>>10);
			//update 
			i=s;
			self.cp2[i-4]=px;
			self.cp2[i-4+1]=py;
			
			// outgoing control point, along the direction from previous to next
			int nx = x1+(((x2) - x0)*nl>>10);
			int ny = y1+(((y2) - y0)*nl>>10);
			//update 
			i=s;
			self.cp1[i-2]=nx;
			self.cp1[i-2+1]=ny;
    	}
    	//final 
    	i=2*(self.n-2);
    	
    	// x1 and x2 now hold the last two points, so the last handle mirrors the first one.
    	self.cp2[i]=x2-((x2 - x1)*factor>>10);
    	self.cp2[i+1]=y2-((y2 - y1)*factor>>10);
    	
    	// sample each segment and store the running length
    	for (i=0;i<(self.n-1);i++){
    		int vi = i<<1;
    		int x3=0,y3=0;
    		x0 = self.xy[vi+0];
    		y0 = self.xy[vi+1];
    		x1 = self.xy[vi+2];
    		y1 = self.xy[vi+3];
    		if (x0==x1&&y0==y1){
    			self.chord[i]=0;
    			self.lut[((9*(i+1))*3)+2]=0;// length from start 
    		}else{
    			x3=x0;
    			y3=y0;
    			int runLength=0;//length 
    			// cubic bezier in 14 bit fixed point
    			for (int j = 1;j<9;j++){
    				final int steps = 9 ;
    				final int shift=14;
    				// t = j/9 in 14-bit fixed point; for j = 1, 1024/9 = 113 and 113 << 4 = 1808
    				// of 16384.
    				final int t = ((j<<10)/steps) << 4 ;
    				final int one = 1 << (shift) ;
    				final int oneminus = one - t ;
    				final int t2 = t*t>>shift;
    				final int t3 = t2*t>>shift;
    				final int om2 = oneminus*oneminus>>shift;
    				final int om3 = om2*oneminus>>shift;
    				x2=(om3*(x0) + (t*3*om2>>shift)*(self.cp1[(i<<1)+0]) + (t2*3*oneminus>>shift)*(self.cp2[(i<<1)+0]) + t3*(x1))>>shift;
    				y2=(om3*(y0) + (t*3*om2>>shift)*(self.cp1[(i<<1)+1]) + (t2*3*oneminus>>shift)*(self.cp2[(i<<1)+1]) + t3*(y1))>>shift;
    				
    				
    				self.lut[((9*i+j)*3)+0]=x2;
    				self.lut[((9*i+j)*3)+1]=y2;
    				
    				int dx=self.lut[((9*i+j)*3)+0] - x3 ;
    				int dy=self.lut[((9*i+j)*3)+1] - y3 ;
    				runLength +=MathUtil.sqrt((dx*dx)+(dy*dy)) ;
    				
    				self.lut[((9*i+j )*3)+2 ] = runLength ;
    				x3 = self.lut[((9*i+j )*3)+0 ];
    				y3 = self.lut[((9*i+j )*3) +1];
    			}
    			
    			// The closing step from sample 8 to the end point completes chord[i] as the length
    			// of 9 straight pieces.
    			int dx=(self.xy[(i+1<<1)+0])-x3;
    			int dy=(self.xy[(i+1<<1)+1])-y3;
    			runLength+=MathUtil.sqrt((dx*dx)+(dy*dy));
    			self.chord[i]=runLength;
    			self.lut[(((i+1)*9)*3)+2]=runLength ;
    		}
    	}
    	
    	for (i=1;i<(self.n-1);i++){
    		// Combined length of the two adjacent segments over their combined duration; times
    		// must strictly increase or this division throws.
    		self.speed[i]=((self.chord[i-1]+self.chord[i])/( (  pi[(  (  i  ) *3      ) +2]  - pi[((i-1) *3) +2 ]   )    +   (   pi[(  ( ( i+1 ) *3 ) +2) ] -  pi[(   (i)*3    ) +2 ]   )     ))    ;
    	}
    	
    	//make the starts 
    	i=pi[5];//time of the second point 
    	int time=pi[2];//time of the first point  
     	self.speed[0]=self.chord[0]/(i-time);
     	
     	i=pi[(self.n-2)*3+2];
     	time=pi[(self.n-1)*3+2];
     	self.speed[self.n-1]=self.chord[self.n-2]/(time-i);
    	
    	int[] op = p ;
    	int[] oxy = self.xy;
    	int startTime = 0 ;
    	
    	for (int q=0;q<(self.n-2);q++){
    	
    		// Segment q-1 was already sampled, so its end length is dropped and the slot becomes
    		// segment q's zero start.
    		self.lut[0+ (q*9*3) + 2]=0;
	    	i=op[q*3+3+2];//end time 
			startTime=op[q*3+2];//start time 
			x1=oxy[(q<<1)+0];
			y1=oxy[(q<<1)+1];
			x2=oxy[(q<<1)+2];
			y2=oxy[(q<<1)+3];
	    	
			out[(startTime<<1)+0]=x1;
			out[(startTime<<1)+1]=y1;
			out[(i<<1)+0]=x2;
			out[(i<<1)+1]=y2;
			
			int startSpeed = speed[q];
			int endSpeed = speed[q+1];
			int segLength = chord[q];//segment length 
			
			int remaining=segLength;//length not yet covered 
			int stepCount=i-startTime; 
			int rem=stepCount;//steps not yet covered 
			int front=0;//distance from the start 
			int back=0;//distance from the end 
			
			// Caps the sum of end speeds at three times the average speed, scaling both down in
			// proportion.
			int limit = segLength * 3 / stepCount ;
			int halfSteps=(stepCount/2);
			int step =1 ;
			boolean tooFast = (endSpeed+startSpeed)>limit ;
			if (tooFast){
				int speedSum = endSpeed+startSpeed;
				startSpeed = (int) (( (long)  startSpeed) * limit / speedSum);
				endSpeed = (int) (( (long) endSpeed) * limit / speedSum);
				
			}
			if (segLength>0&&(startSpeed+endSpeed)>0)
				// fill the steps from both ends towards the middle
				for (;rem>1;rem-=2){
					int evenShare = remaining*2/rem;
					int done = step-1;
					int todo = stepCount-done;
					
					// Blends the even share of what remains with the speed sum; for halfSteps 5
					// and step 1 the weights are 204 and 819 of 1024.
					int len = (((step<<10)/halfSteps)*evenShare + (((halfSteps-step)<<10)/halfSteps)*(startSpeed+endSpeed)) >> 10;
					
					int frontStep=(int)((long)( (startSpeed*todo+(endSpeed*done))/stepCount ) * len / (startSpeed+endSpeed) );
					int backStep=(int)((long)( (endSpeed*todo+(startSpeed*done))/stepCount ) * len / (startSpeed+endSpeed) );
					front+=frontStep ;
					back+=backStep ;
					
					if ((back)>segLength)back=segLength;
					remaining-=(frontStep+backStep);
					if (remaining<0)remaining=0;
					
					int frontTime = startTime +step;
					int backTime = (startTime + stepCount) - step ;
					this.sampleAt(q, out, (frontTime<<1), front);
					this.sampleAt(q, out, (backTime<<1), segLength -back);
					step++;
				}
			else{
		
				
				// With no length or no speed, every step before the end time holds the start
				// point.
				for (int t = startTime ; t<i;t++ ){
					out[    (t<<1)+0 ]  = x1;
					out[    (t<<1)+1 ]  = y1;
				}
			}
		}
    	
    	return p[(pointCount-1)*(3) -1];//time of the second to last point
    }

	/**
	 * Walks the table until the running length reaches dist, then interpolates from the previous
	 * sample. The start slot is 0 and dist > 0 past the zero check, so prevLength < dist <= lut[i]
	 * and span >= 1.
	 */
	private void sampleAt(final int segment,final int[] out, final int offset, int dist) {
		//get the appropriate position of the lut via a run distance 
		int length=0;
		int i= ((segment*9)*(3)) +2;
		int x0=0;
		int y0=0;
		int x2=0,y2=0;
		SampleAt: {
			if (dist==0){//distance is zero 
				//start point of the segment
				x2=lut[i-2];
				y2=lut[i-2+1];
				break SampleAt;
			}
			
			while(length<dist){
				i+=3;
				length = lut[i];//next 
			}
			
			// i is a length slot: i-5, i-4 are the previous entry's x, y and i-2, i-1 the current
			// one's.
			x0=lut[i-5];
			y0=lut[i-5+1];
			int x1=0,y1=0;
			int prevLength=lut[i-3];//length at the previous sample 
			x1=lut[i-3+1];
			y1=lut[i-3+2];
			final int along=dist-prevLength;
			final int span=lut[i]-prevLength;
			
			x2=x0+(((x1-x0)*((along<<10)/span))>>10);
			y2=y0+(((y1-y0)*((along<<10)/span))>>10);
		}
		out[offset+0]=x2;
		out[offset+1]=y2;
	}
    
    
    
    
    /**
     * Newton's method from 1, then steps down until the square fits; for 10 the estimates go 5, 3,
     * 3 and 3 is returned.
     */
    private static int squareRoot(int x) {
		int sideEstimate=1;
		int oldSideEstimate=1;
		int newSideEstimate = ((oldSideEstimate + (x / oldSideEstimate)) >> 1);
		while (Math.abs(newSideEstimate - oldSideEstimate) > 1) {
			oldSideEstimate = newSideEstimate;
			newSideEstimate = ( (newSideEstimate + (x / newSideEstimate)) >> 1);
		}
		sideEstimate = newSideEstimate;
		while (sideEstimate * sideEstimate > x)
			sideEstimate--;
		return sideEstimate;
	}
    
    
    

}
