package com.elmera.jpegviewer;

/** Bounded fling simulation based on a simple spring model. */
class BoundedFling
{
   /**
    * Angular frequency 5 per time unit. A spring excursion outside a bound lasts half a period,
    * pi/5 or about 0.628, before returning to the bound.
    */
   private static final double angularFrequency = Math.sqrt(25);

   double position;
   double velocity;
   double lowerBound = 0;
   double upperBound = 0;

   // Spring motion used outside the bounds.
   double amplitude;
   double phase;

   /** Advances the motion from startTime towards endTime, stopping early where
    *  a bound is reached or the motion stops.
    *  nextState receives the new position and velocity, stored in
    *  (amplitude, phase, position, velocity). Returns the time reached.
    */
   double advanceUntilBound(double startTime, double endTime, double acceleration, BoundedFling nextState)
   {
      // Lying exactly on a bound while moving outward already counts as outside, so the spring
      // takes over. Most branches do not write nextState's bounds, so it must already carry the
      // same ones.
      if((position < lowerBound) || ((position == lowerBound) && (velocity < 0)))
      {
         // Reached lower bound.
         if(endTime >= phase + Math.PI / angularFrequency)
         {
            // Time step extends past boundary, so set new position to boundary.
            nextState.position = lowerBound;
            nextState.velocity = 0;
            // Half a period after phase the spring is back on the bound. The step is cut there, so
            // callers must loop until the returned time reaches their end time.
            endTime = phase + Math.PI / angularFrequency;
         }
         else
         {
            double arg = angularFrequency * (endTime - phase);
            nextState.position = lowerBound - amplitude * Math.sin(arg);
            nextState.velocity =
               - amplitude * angularFrequency * Math.cos(arg);

            nextState.phase = phase;
            nextState.amplitude = amplitude;
         }
      }
      else if((position > upperBound) || ((position == upperBound) && (velocity > 0)))
      {
         // Reached upper bound.
         if(endTime >= phase + Math.PI / angularFrequency)
         {
            // Time step extends past boundary, so set new position to boundary.
            nextState.position = upperBound;
            nextState.velocity = 0;
            endTime = phase + Math.PI / angularFrequency;
         }
         else
         {
            double arg = angularFrequency * (endTime - phase);
            nextState.position = upperBound + amplitude * Math.sin(arg);
            nextState.velocity =
               amplitude * angularFrequency * Math.cos(arg);
               
            nextState.phase = phase;
            nextState.amplitude = amplitude;
         }
      }
      else if(velocity == 0)
      {
         // Leave the same, no movement.
         nextState.copyFrom(this);
      }
      else if(velocity < 0)
      {
         // Approaching lower bound.
         double duration = endTime - startTime;
         // acceleration is a deceleration magnitude applied against the motion. If velocity would
         // change sign, the step shortens to the stopping time: velocity -10, acceleration 20 and
         // step 1 stop after 0.5, having moved -2.5.
         double nextVelocity = velocity + acceleration * duration;

         if(nextVelocity > 0)
         {
            // Motion stops before the end of the time step.
            duration = - velocity / acceleration;
         }

         double nextPosition = (velocity + acceleration * duration / 2) * duration + position;

         if(nextPosition >= lowerBound)
         {
            nextState.velocity = nextVelocity > 0 ? 0 : Math.min(0, velocity + acceleration * duration);
            nextState.position = nextPosition;

            if(nextVelocity > 0)
            {
               endTime = startTime + duration;
            }
         }
         else
         {	
            // Ends after lower bound: find when the bound is reached.
            double boundDuration = (-velocity - Math.sqrt(Math.max(0.0, velocity * velocity -
                2 * acceleration * (position - lowerBound)))) / acceleration;
            // boundDuration is the smaller root of position + v*t + a*t*t/2 = lowerBound; Math.max
            // absorbs a slightly negative discriminant from rounding. Bounds are copied first
            // because setState tests against nextState's own bounds.
            nextState.lowerBound = lowerBound;
            nextState.upperBound = upperBound;
            endTime = Math.min(startTime + boundDuration, endTime);
            // The new state starts on the bound moving outward, so the next call takes the spring
            // branch.
            nextState.setState(endTime, lowerBound, Math.min(0, boundDuration * acceleration + velocity));
         }
      }
      else
      {
         // Approaching upper bound.
         double duration = endTime - startTime;
         double nextVelocity = velocity - acceleration * duration;

         if(nextVelocity < 0)
         {
            // Motion stops before the end of the time step.
            duration = velocity / acceleration;
         }

         double nextPosition = (velocity - acceleration * duration / 2) * duration + position;

         if(nextPosition <= upperBound)
         {
            nextState.velocity = nextVelocity < 0 ? 0 : Math.max(0, velocity - acceleration * duration);
            nextState.position = nextPosition;

            if(nextVelocity < 0)
            {
               endTime = startTime + duration;
            }
         }
         else
         {
            // Ends after upper bound: find when the bound is reached.
            double boundDuration = (velocity - Math.sqrt(Math.max(0.0, velocity * velocity -
               2 * acceleration * (upperBound - position)))) / acceleration;
            nextState.lowerBound = lowerBound;
            nextState.upperBound = upperBound;
            endTime = Math.min(startTime + boundDuration, endTime);
            nextState.setState(endTime, upperBound, Math.max(0, velocity - boundDuration * acceleration));
         }
      }

      return endTime;
   }

   /** Moves the spring motion below the lower bound on to nextTime. */
   void clampToBounds(double startTime, double nextTime)
   {
      // Only the spring below the lower bound is advanced; any other state, or a non-positive
      // step, leaves position and velocity unchanged.
      if(nextTime <= startTime)
      {
         // Zero time step: keep position the same.
         return;
      }

      if((position < lowerBound) ||
         ((position == lowerBound) && (velocity < 0)))
      {
         // Reached lower bound.
         if(nextTime - phase >= Math.PI / angularFrequency)
         {
            // Time step extends past boundary, so set new position to boundary.
            position = lowerBound;
            velocity = 0;
         }
         else
         {
            double arg = angularFrequency * (nextTime - phase);
            position = lowerBound - amplitude * Math.sin(arg);
            velocity = - amplitude * angularFrequency * Math.cos(arg);
         }
      }
   }

   /** Sets position and velocity; outside the bounds also derives the spring
    *  amplitude and phase. */
   void setState(double startTime, double position, double velocity)
   {
      this.position = position;
      this.velocity = velocity;
        
      if((position < lowerBound) || ((position == lowerBound) && (velocity < 0)))
      {
         // Reached lower bound.
         double arg = Math.atan2(lowerBound - position, -velocity / angularFrequency);

         // The spring keeps position = lowerBound - amplitude*sin(w(t - phase)). Dividing by the
         // larger of sin and cos keeps the divisor away from zero. Example: position on the bound,
         // velocity -10 gives arg 0, amplitude 2, phase = startTime.
         amplitude = lowerBound - position >= Math.abs(velocity / angularFrequency) ?
         (lowerBound - position) / Math.sin(arg) : -velocity / Math.cos(arg) / angularFrequency;  
            phase = startTime - (arg >= 0 ? arg : arg + 2 * Math.PI) / angularFrequency;
         }
      else if((position > upperBound) || ((position == upperBound) && (velocity > 0)))
      {
         // Reached upper bound.
         double arg = Math.atan2(position - upperBound, velocity / angularFrequency);

         amplitude = position - upperBound >= Math.abs(velocity / angularFrequency) ?
         (position - upperBound) / Math.sin(arg) : velocity / Math.cos(arg) / angularFrequency;
              
         phase = startTime - (arg >= 0 ? arg : arg + 2 * Math.PI) / angularFrequency;
      }
   }

   void copyFrom(BoundedFling src)
   {
      // Bounds are not copied; the target keeps its own.
      amplitude = src.amplitude;
      phase = src.phase;
      position = src.position;
      velocity = src.velocity; 
   }

   /** Is the motion at rest within the bounds? */
   boolean isAtRest()
   {
      return (velocity == 0) && (position >= lowerBound) && (position <= upperBound);	
   }	

   /** Stop motion. Leaves the position unchanged. */
   void stopMotion()
   {
      velocity = 0;
   }

   /** Clear motion and set new bounds. */
   void resetWithBounds(double startPosition, double lowerBound, double upperBound)
   {
      position = startPosition;
      velocity = 0;
      // Inverted or equal bounds both become 0, e.g. (5, 3) gives [0, 0], so any non-zero position
      // then counts as outside.
      this.lowerBound = lowerBound < upperBound ? lowerBound : 0;
      this.upperBound = lowerBound < upperBound ? upperBound : 0;
   }
}
