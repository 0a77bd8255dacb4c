package unnamed;

public final class SplinePath {
    private int xy[] = new int[ 80];
    private int cp1[] = new int[ 80];
    private int cp2[] = new int[ 80];
    private int lut[] = new int[ 1080];
    private int chord[] = new int[ 40];
    private int speed[] = new int[ 40];
    private int n;
    
    // p holds (x, y, time) triples, out receives an (x, y) pair per time step
    public final int computePath( int[] p ,int div,int[] out){
    	SplinePath self = this ;
    	self.n = div ;
    	int[] pi = p ;
    	int i = 0 ;
    	for (;i<self.n;i++){
    		int i0 = pi[(i*3)+0];
    		int i1 = pi[(i*3)+1];
    		self.xy[(i*2)+0]=i0;
    		self.xy[(i*2)+1]=i1;
    		self.lut[(i*27)+0]=i0;
    		self.lut[(i*27)+1]=i1;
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
    	
    	self.cp1[0] =  x1+((x2-x1)*factor>>10);
    	self.cp1[1] =  y1+((y2-y1)*factor>>10);
    	
    	i = 4 ;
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
    			int ll=0;//length 
    			// cubic bezier in 14 bit fixed point
    			for (int j = 1;j<9;j++){
    				final int ii=i;
    				final int steps = 9 ;
    				final int shift=14;
    				final int rawt = ((j<<10)/steps) << 4 ;
    				final int one = 1 << (shift) ;
    				final int oneminus = one - rawt ;
    				final int t2 = rawt*rawt>>shift;
    				final int t3 = t2*rawt>>shift;
    				final int om2 = oneminus*oneminus>>shift;
    				final int om3 = om2*oneminus>>shift;
    				x2=(om3*(x0) + (rawt*3*om2>>shift)*(self.cp1[(ii<<1)+0]) + (t2*3*oneminus>>shift)*(self.cp2[(ii<<1)+0]) + t3*(x1))>>shift;
    				y2=(om3*(y0) + (rawt*3*om2>>shift)*(self.cp1[(ii<<1)+1]) + (t2*3*oneminus>>shift)*(self.cp2[(ii<<1)+1]) + t3*(y1))>>shift;
    				
    				
    				self.lut[((9*i+j)*3)+0]=x2;
    				self.lut[((9*i+j)*3)+1]=y2;
    				
    				int dx=self.lut[((9*i+j)*3)+0] - x3 ;
    				int dy=self.lut[((9*i+j)*3)+1] - y3 ;
    				ll +=MathUtil.sqrt((dx*dx)+(dy*dy)) ;
    				
    				self.lut[((9*i+j )*3)+2 ] = ll ;
    				x3 = self.lut[((9*i+j )*3)+0 ];
    				y3 = self.lut[((9*i+j )*3) +1];
    			}
    			
    			int dx=(self.xy[(i+1<<1)+0])-x3;
    			int dy=(self.xy[(i+1<<1)+1])-y3;
    			ll+=MathUtil.sqrt((dx*dx)+(dy*dy));
    			self.chord[i]=ll;
    			self.lut[(((i+1)*9)*3)+2]=ll ;
    		}
    	}
    	
    	for (i=1;i<(self.n-1);i++){
    		self.speed[i]=((self.chord[i-1]+self.chord[i])/( (  pi[(  (  i  ) *3      ) +2]  - pi[((i-1) *3) +2 ]   )    +   (   pi[(  ( ( i+1 ) *3 ) +2) ] -  pi[(   (i)*3    ) +2 ]   )     ))    ;
    	}
    	
    	//make the starts 
    	i=pi[5];//time of the second point 
    	int y=pi[2];//time of the first point  
     	self.speed[0]=self.chord[0]/(i-y);
     	
     	i=pi[(self.n-2)*3+2];
     	y=pi[(self.n-1)*3+2];
     	self.speed[self.n-1]=self.chord[self.n-2]/(y-i);
    	
    	int[] op = p ;
    	int[] oxy = self.xy;
    	int o = 0 ;
    	
    	for (int q=0;q<(self.n-2);q++){
    	
    		self.lut[0+ (q*9*3) + 2]=0;
	    	i=op[q*3+3+2];//end time 
			o=op[q*3+2];//start time 
			x1=oxy[(q<<1)+0];
			y1=oxy[(q<<1)+1];
			x2=oxy[(q<<1)+2];
			y2=oxy[(q<<1)+3];
	    	
			out[(o<<1)+0]=x1;
			out[(o<<1)+1]=y1;
			out[(i<<1)+0]=x2;
			out[(i<<1)+1]=y2;
			
			int ispeed = speed[q];
			int jspeed = speed[q+1];
			int sl = chord[q];//segment length 
			
			int olen=sl;//length not yet covered 
			int dj=i-o; 
			int rem=dj;//steps not yet covered 
			int front=0;//distance from the start 
			int back=0;//distance from the end 
			
			int limit = sl * 3 / dj ;
			int jcount=(dj/2);
			int jx =1 ;
			boolean condition = (jspeed+ispeed)>limit ;
			if (condition){
				int both = jspeed+ispeed;
				ispeed = (int) (( (long)  ispeed) * limit / both);
				jspeed = (int) (( (long) jspeed) * limit / both);
				
			}
			if (sl>0&&(ispeed+jspeed)>0)
				// fill the steps from both ends towards the middle
				for (;rem>1;rem-=2){
					int omeg = olen*2/rem;
					int done = jx-1;
					int todo = dj-done;
					
					int len = (((jx<<10)/jcount)*omeg + (((jcount-jx)<<10)/jcount)*(ispeed+jspeed)) >> 10;
					
					int di=(int)((long)( (ispeed*todo+(jspeed*done))/dj ) * len / (ispeed+jspeed) );
					int dj1=(int)((long)( (jspeed*todo+(ispeed*done))/dj ) * len / (ispeed+jspeed) );
					front+=di ;
					back+=dj1 ;
					
					if ((back)>sl)back=sl;
					olen-=(di+dj1);
					if (olen<0)olen=0;
					
					int offset = o +jx;
					int eoffset = (o + dj) - jx ;
					this.sampleAt(q, out, (offset<<1), front);
					this.sampleAt(q, out, (eoffset<<1), sl -back);
					jx++;
				}
			else{
		
				
				for (int ij = o ; ij<i;ij++ ){
					out[    (ij<<1)+0 ]  = x1;
					out[    (ij<<1)+1 ]  = y1;
				}
			}
		}
    	
    	return p[(div-1)*(3) -1];//time of the second to last point
    }

	private void sampleAt(final int ii,final int[] op, final int o, int dist) {
		//get the appropriate position of the lut via a run distance 
		int q=0;
		int i= ((ii*9)*(3)) +2;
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
			
			while(q<dist){
				i+=3;
				q = lut[i];//next 
			}
			
			x0=lut[i-5];
			y0=lut[i-5+1];
			int x1=0,y1=0;
			int l=lut[i-3];//length at the previous sample 
			x1=lut[i-3+1];
			y1=lut[i-3+2];
			final int l1=dist-l;
			final int l2=lut[i]-l;
			
			x2=x0+(((x1-x0)*((l1<<10)/l2))>>10);
			y2=y0+(((y1-y0)*((l1<<10)/l2))>>10);
		}
		op[o+0]=x2;
		op[o+1]=y2;
	}
    
    
    
    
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
