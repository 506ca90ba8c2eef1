/*
 * One app's view roots; dump time is left out of JSON.
 */
package dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

public class ClientViewState {
    public List<ViewRootState> viewRoots;
    
    @JsonIgnore
    public long timeTakenToDump;
}
