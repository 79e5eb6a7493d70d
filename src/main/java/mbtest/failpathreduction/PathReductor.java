/*
 * Shortens a failing path of state-machine transitions while it still reproduces the same error.
 * run(0) cuts the path into blocks at states the path leaves in more than one way, then chains
 * blocks that jump ahead to later blocks starting from the same state, dropping loops. Each later
 * run call restores the first skipped block and re-chains after it. Every attempt replays the
 * chosen blocks from the initial state and compares the outcome with the setError value.
 * setPathInfo and setError must come first, and run(0) must precede other attempts, which reuse
 * its blocks.
 */
package mbtest.failpathreduction;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import mbtest.FailureManager;
import mbtest.exploration.StateMachine;
import mbtest.exploration.TestStateMachine;
import mbtest.tracing.Logger;

public class PathReductor
  {
    private PathInfo pathInfo;
    /**
     * Every block of the recorded path in order; a block's index equals its position here, which
     * findLastUnusedBlock and AddBlockOfTransition rely on.
     */
    private List<Block> initialBlockPath;
    /**
     * Blocks chosen for the next replay, in path order; executeBlock runs exactly these.
     */
    private List<Block> currentBlockPath;
    /**
     * Either a Throwable, compared by class and message, or a String, compared with the failure
     * recorded by FailureManager.
     */
    private Object error;
    
    /**
     * Millisecond stamps around each phase; only time1, set by buildBlocks, is read, for the total
     * time since the first attempt.
     */
    long time1, time2, time3, time4, time5, time6, time7, time8;
    
    /**
     * A path to reduce: the transitions in execution order, the machine that runs them and the
     * state replay starts from; the constructor requires the machine to be a TestStateMachine.
     */
    public static class PathInfo
      {
        List<StateMachine.Transition> path = new ArrayList<StateMachine.Transition>();
        TestStateMachine m;
        Object initialState;
        
        public PathInfo(StateMachine machine, Object state)
         {
            m = (TestStateMachine)machine;
            this.initialState = state;
         }
        
        public void add(StateMachine.Transition t)
         {
            path.add(t);
         }
      }
    
    /**
     * Equality and hash use only name, so state objects need consistent equals and hashCode. A null
     * name stands for the end of the failing transition, which has no end state.
     */
    static class StateInGraph
      {
        Object name;
        Set<StateInGraph> next;
        
        StateInGraph(Object nm)
         {
            this.name = nm;
            this.next = new HashSet<StateInGraph>();
         }
        
        public int hashCode()
         {
            return Objects.hashCode(name);
         }
        
        public boolean equals(Object o)
         {
            if (o instanceof StateInGraph)
                return Objects.equals(this.name, ((StateInGraph)o).name);
            return false;
         }
      }
    
    /**
     * A run of consecutive path transitions between branch states. firstState is where the run
     * starts, endState is the end state of its last transition (null for the final block), and
     * index is its position in initialBlockPath.
     */
    static class Block
      {
        List<StateMachine.Transition> path = new ArrayList<StateMachine.Transition>();
        Object firstState, endState;
        int index;
        
        Block(Object state)
         {
            this.firstState = state;
         }
      }
    
    /**
     * Position in initialBlockPath where findLastUnusedBlock begins scanning, so blocks before it
     * are not chosen again.
     */
    int saveForIterator = 0;
    public static final Logger logger = new Logger(PathReductor.class);

    /**
     * Works in two passes. The first builds a graph of distinct states with every successor seen
     * on the path; the second splits the path after each transition whose end state has more than
     * one successor. For the path A→B, B→C, C→B, B→D, state B has successors C and D, giving block
     * 0 [A→B], block 1 [B→C, C→B] and block 2 [B→D].
     */
    private void buildBlocks()
    {
        StateMachine.Transition next;
        Object nextState;
        Iterator<StateMachine.Transition> pathIterator = pathInfo.path.iterator();
        Map<Object, StateInGraph> stateToStateInGraph = new HashMap<Object, StateInGraph>();
        StateInGraph currentStateInGraph, tmpStateInGraph;
        
        time1 = System.currentTimeMillis();
        
        initialBlockPath = new ArrayList<Block>();
        currentBlockPath = new ArrayList<Block>();
        currentStateInGraph = new StateInGraph(pathInfo.initialState);
        stateToStateInGraph.put(pathInfo.initialState, currentStateInGraph);
        
        while (pathIterator.hasNext())
         {
            next = pathIterator.next();
            nextState = next.getEndState();
            // States are matched by equals and hashCode, so repeated visits to one state share a
            // node and accumulate its successors.
            if (stateToStateInGraph.containsKey(nextState))
              {
                tmpStateInGraph = stateToStateInGraph.get(nextState);
                if (!currentStateInGraph.next.contains(tmpStateInGraph))
                    currentStateInGraph.next.add(tmpStateInGraph);
              }
            else
              {
                tmpStateInGraph = new StateInGraph(nextState);
                currentStateInGraph.next.add(tmpStateInGraph);
                stateToStateInGraph.put(nextState, tmpStateInGraph);
              }
            currentStateInGraph = tmpStateInGraph;
         }
        
        pathIterator = pathInfo.path.iterator();
        Block tmpBlock = new Block(pathInfo.initialState);
        StateMachine.Transition tmpTransition;
        Object tmpState = pathInfo.initialState;
        int counter = 0;
        
        tmpBlock.index = counter;
        
        while (pathIterator.hasNext())
         {
            next = pathIterator.next();
            nextState = next.getEndState();
            tmpBlock.path.add(next);
            
            tmpStateInGraph = stateToStateInGraph.get(nextState);
            // The split test uses the whole path's graph, so a state counts as a branch even on
            // its first visit. When the last transition itself ends in a branch state, the final
            // block added below is empty.
            if (tmpStateInGraph.next.size() > 1)
             {
                tmpTransition = tmpBlock.path.get(tmpBlock.path.size() - 1);
                tmpState = tmpTransition.getEndState();
                tmpBlock.endState = tmpState;
                this.initialBlockPath.add(tmpBlock);
                tmpBlock = new Block(nextState);
                tmpBlock.index = ++counter;
             }
         }
        // The final block ends at the path's last transition, so it has no end state to compare.
        tmpBlock.endState = null;
        initialBlockPath.add(tmpBlock);
        
        time2 = System.currentTimeMillis();
    }
    
    /**
     * Builds the shortest chain: starting from block 0, it repeatedly appends the block
     * findLastUnusedBlock picks after the last appended one, until none remains. With the blocks
     * above this gives [block 0, block 2]. The result is 0 because buildBlocks created
     * currentBlockPath.
     */
    private int initializeCurrentBlockPath()
    {
        Block currentBlock = null;
        
        time3 = System.currentTimeMillis();
        
        this.saveForIterator = 0;
        currentBlock = findLastUnusedBlock(0);        
        currentBlockPath.add(currentBlock);
        
        while (true)
        {
        currentBlock = findLastUnusedBlock(currentBlock.index + 1);
        if (currentBlock == null)
            break;
        currentBlockPath.add(currentBlock);
        }
        
        int result;
        if (currentBlockPath != null)
            result = 0;
        else
            result = -1;
        
     this.saveForIterator = 0;
     
     time4 = System.currentTimeMillis();
        
     return result;
    }
    
    /**
     * Considers blocks at or after index start that begin in the same state as block start. It
     * takes the first, replaces it with each later one whose end state differs from the current
     * choice, and moves saveForIterator past each replacing block. For start 1 above, block 1 is
     * taken, then block 2 replaces it because its end is null, leaving saveForIterator at 3.
     * Returns null when the scan never meets block start.
     */
    private Block findLastUnusedBlock(int start)
    {
        ListIterator<Block> blockIterator; 
        blockIterator = this.initialBlockPath.listIterator(this.saveForIterator);
        Block currentBlock, resultBlock = null;
        Object sourceState = null;
        
        while (blockIterator.hasNext())
         {
            currentBlock = blockIterator.next();
            if (currentBlock.index == start)
                sourceState = currentBlock.firstState;
            if (currentBlock.index >= start)
              {
                if (currentBlock.firstState.equals(sourceState))
                  {
                    if (resultBlock != null)
                     {
                        // A candidate with a null end is always the last block, so no later block
                        // is ever compared against a null end.
                        if (!resultBlock.endState.equals(currentBlock.endState))
                         {
                            resultBlock = currentBlock;
                            this.saveForIterator = blockIterator.nextIndex();
                         }
                     }
                    else resultBlock = currentBlock;
                  }
              }
         }
        
        return resultBlock;
    }
    
    /**
     * Restores one skipped block. It finds the first gap in the consecutive indices of
     * currentBlockPath, inserts the missing block and extends the chain from it until it meets a
     * block already chained, removing the chained blocks bypassed in between. For [block 0, block
     * 2], it inserts block 1, rejoins at block 2 and removes nothing. Returns -3 when an index
     * repeats or goes back, -1 when there is no gap or no rejoin, otherwise 0.
     */
    private int AddBlockOfTransition()
    {
        ListIterator<Block> blockIterator = this.currentBlockPath.listIterator(); 
        Block currentBlock = null, tmpBlock;
        LinkedList<Block> blocksToDelete = new LinkedList<Block>();
        int nextIndex = 0;
        Object dstState = null;
        int i = 0;
        
        time5 = System.currentTimeMillis();
        
        while(blockIterator.hasNext())
         {
            currentBlock = blockIterator.next();
            if (currentBlock.index > nextIndex)
              {
                dstState = currentBlock.firstState;
                break;
              }
            else
              {
                if (currentBlock.index == nextIndex)
                  {
                    nextIndex++;
                    i = blockIterator.nextIndex();
                  }
                else
                  {
                    return -3;
                  }
              }
         }
       
        if (currentBlock != null)
          {
            if (dstState != null) 
             { 
               // Blocks before position i carry indices 0 to i-1, so position i in
               // initialBlockPath holds exactly the first missing block.
               currentBlock = this.initialBlockPath.get(i);  
               this.currentBlockPath.add(i, currentBlock);
               nextIndex = currentBlock.index + 1;
               i++;
               // Also a position in initialBlockPath, so the scan starts at the block after the
               // inserted one.
               this.saveForIterator = i;

               while(true)
                {
                  tmpBlock = this.findLastUnusedBlock(nextIndex);
                  // contains compares blocks by identity, since Block does not override equals; a
                  // null result falls through to the other branch.
                  if (this.currentBlockPath.contains(tmpBlock))
                   {
                     blockIterator = this.currentBlockPath.listIterator(i);
                     if (blockIterator.hasNext())
                      {
                        currentBlock = blockIterator.next();
                        /* Collect the blocks preceding tmpBlock for deletion */
                        blocksToDelete.clear();

                        // Blocks between the latest insertion and the rejoin point are bypassed by
                        // the new chain, so they are collected for removal.
                        while (!currentBlock.equals(tmpBlock))
                         {
                            blocksToDelete.add(currentBlock);
                            if (blockIterator.hasNext())
                                currentBlock = blockIterator.next();
                            else
                              {
                                return -1;
                              }
                         }

                        /* Delete blocks that are from blocksToDelete list  */
                        blockIterator = blocksToDelete.listIterator();
                        while(blockIterator.hasNext())
                         {
                            tmpBlock = blockIterator.next();
                            this.currentBlockPath.remove(tmpBlock);
                         }
                        break;
                      }
                     else
                       {
                        return -1;
                       }
                   }
                  else
                   {
                     if(tmpBlock == null)
                         break;
                     this.currentBlockPath.add(i, tmpBlock);
                     i++;
                     nextIndex = tmpBlock.index + 1;
                     continue;
                   }
                }
             }
            else
              {
                return -1;
              }
          }
        else
          {
            return -1;
          }

     time6 = System.currentTimeMillis();
     return 0;
    }
    
    /**
     * Replays the chosen blocks from the initial state. It enters the current state before every
     * transition and clears FailureManager first, so only that transition's failure is read.
     * Returns 0 when the same error recurs, -2 on a different error and 1 when every transition
     * passes.
     */
    private int executeBlock() throws Throwable
    {
        Iterator<Block> blockIterator = this.currentBlockPath.iterator(); 
        List<StateMachine.Transition> currentBlockOfTransition;
        StateMachine.Transition nextTransition;
        Iterator<StateMachine.Transition> transitionIterator;
        StateMachine m = pathInfo.m;
        Object currentState = pathInfo.initialState, failure;
       
        while(blockIterator.hasNext())
         {
            currentBlockOfTransition = blockIterator.next().path;
            transitionIterator = currentBlockOfTransition.iterator();
            while (transitionIterator.hasNext())
             {
                logger.logInfo("Current state: " + currentState);
                m.enterState(currentState, true);
                nextTransition = transitionIterator.next();
                logger.logInfo("Executing transition " + nextTransition);
                FailureManager.clearFailure();
                try {
                    m.executeTransition(nextTransition);
                }
                catch (Throwable e)
                 {
                    if (e instanceof InvocationTargetException)
                      {
                        e.getCause().printStackTrace();
                        // A String error never has an exception's class, so the Throwable casts
                        // below run only for Throwable errors.
                        if (this.error.getClass() == e.getClass())
                          {
                            // An invocation failure matches when both causes have equal messages,
                            // nulls included.
                            if (Objects.equals(((Throwable)(this.error)).getCause().getMessage(), e.getCause().getMessage()))
                                return 0;
                            else
                                return -2;
                          }
                        else
                          {
                            return -2;
                          }
                      }
                    else
                      {
                        e.printStackTrace();
                        if (this.error.getClass() == e.getClass())
                          {
                            if (Objects.equals(((Throwable)(this.error)).getMessage(), e.getMessage()))
                                return 0;
                            else
                                return -2;
                          }
                        else
                          {
                            return -2;
                          }
                      }
                 }
                // A failure recorded without an exception ends the replay only when the error is a
                // String; with a Throwable error the replay continues.
                if ((failure = FailureManager.getFailure()) != null)
                  {
                    if (this.error.getClass() == String.class)
                      {
                        if (failure.equals(this.error))
                            return 0;
                        else
                            return -2;
                      }
                  }
                // The machine's state after the transition becomes the state entered before the
                // next one.
                currentState = m.getState();
             }
         }
        
        return 1;
    }
    
    
    private int CountNumberOfTransitions()
     {
        int sum = 0;
        Iterator<Block> blockIterator ;
        List<StateMachine.Transition> transitionList;
        
        blockIterator = this.currentBlockPath.iterator();
        while (blockIterator.hasNext())
         {
            transitionList = blockIterator.next().path;
            sum += transitionList.size();
         }
        
        return sum;
     }
    
    /**
     * Rewrites pathInfo.path in place with the chosen blocks' transitions; the blocks hold their
     * own lists, so clearing the path first loses nothing.
     */
    private void CreateNewPath()
     {
        this.pathInfo.path.clear();
        Iterator<Block> BlockIterator = this.currentBlockPath.iterator();
        Iterator<StateMachine.Transition> TransIterator;
        Block tmpBlock;
        StateMachine.Transition tmpTransition;
        while(BlockIterator.hasNext())
         {
            tmpBlock = BlockIterator.next();
            TransIterator = tmpBlock.path.iterator();
            while(TransIterator.hasNext())
             {
                tmpTransition = TransIterator.next();
                this.pathInfo.path.add(tmpTransition);
             }
         }
        
     }
    
    /**
     * attempt 0 builds the blocks and tries the shortest path; any other value widens the
     * previous attempt by one block. Returns 0 when the error is reproduced, leaving the shorter
     * path in pathInfo; 1 when it is not, so the caller retries with a higher count; -2 for a
     * different error; -3 once everything is restored; -1 when blocks are out of order.
     */
    public int run(int attempt) throws Throwable
    {
        int result;
        
        logger.logInfo("Recovering the path");
        
        if (attempt != 0)
          {
            result = AddBlockOfTransition();
            if (result == -3)
              {
                logger.logError("Error in order blocks of transition. Recovering is stopped");
                return -1;
              }
            if (result == -1)
              {
                logger.logError("The path was completely recovered, but the error wasn't found");
                return -3;
              }
          }
        else
          {
            buildBlocks();
            result = initializeCurrentBlockPath();
            if (result == -1)
              {
                logger.logError("Can't define branch states during initialization. Recovering is stopped");
                return -1;
              }
          }
        
        time7 = System.currentTimeMillis();
        result = executeBlock();
        time8 = System.currentTimeMillis();
        
        switch (result)
         {
            case -2: logger.logInfo("Find an additional error. Recovering is stopped");
                    return -2;
            case -1: logger.logError("Error: can't find the end of path of blocks. Recovering is stopped");
                    return -1;
            case 1: logger.logError("The error wasn't found");
                    return 1;
            case 0: 
                logger.logInfo("The error was successfully found");
                
                // Printed before CreateNewPath replaces the path, so it still shows the length
                // before this reduction.
                logger.logSummary("Initial number of transitions was " + this.pathInfo.path.size());
                int sum = CountNumberOfTransitions();
                logger.logSummary("Current number of transitions is " + sum);
                logger.logSummary("Total number of tryings is " + (attempt+1));
                // time1 is set only by buildBlocks, so this spans all attempts since run(0).
                logger.logSummary("Total work time is " + (System.currentTimeMillis()-this.time1));
                CreateNewPath();
                
                return 0;
            default: return 0;
         }
     }
    
    public void setError(Object err)
      {
        this.error = err;
      }
    
    public Object getError()
      {
        return this.error;
      }
    
    /**
     * Throws IndexOutOfBoundsException when the path is empty.
     */
    public StateMachine.Transition getLastTransition()
     {
        return this.pathInfo.path.get(this.pathInfo.path.size() - 1); 
     }
    
    public PathInfo getPathInfo()
      {
        return this.pathInfo;
      }
    
    public void setPathInfo(PathInfo pathInfo)
     {
        this.pathInfo = pathInfo;
     }
  }
