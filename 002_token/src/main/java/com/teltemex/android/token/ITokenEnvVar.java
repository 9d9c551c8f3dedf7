package com.teltemex.android.token;

import com.teltemex.android.token.exceptions.InternalErrorException;
import com.teltemex.android.token.exceptions.TokenReaderConnectionException;

/**
 * Interface of the Environment Variables available on a Token.
 */
public interface ITokenEnvVar {



    /**
     * Set the value of the particular variable. Setting the variable with the name
     * and value.
     * @param name String contains the name of the variable.
     * @param value String contains the value of the variable.
     * @throws InternalErrorException
     * @throws TokenReaderConnectionException
     */
    public void setVariable(String name, String value) throws InternalErrorException, TokenReaderConnectionException;
    
    /**
     * Get the value of the particular variable.
     * @param name String contains the name of the variable.
     * @return the value of the variable
     * @throws InternalErrorException
     * @throws TokenReaderConnectionException
     */
    public String getVariable(String name) throws InternalErrorException, TokenReaderConnectionException;
    
    /**
     * Remove variable with particular name.
     * @param name String contains the name of the variable.
     * @throws InternalErrorException
     * @throws TokenReaderConnectionException
     */
    public void unsetVariable(String name) throws InternalErrorException, TokenReaderConnectionException;
    
}
