package com.torneno.storedprocedure.exceptions;

/**
 * A failure the user is told of in their own language: the message is looked up by resource key
 * in the plug-in's bundle and filled with the parameters.
 */
public abstract class StoredProcedureLocalizedException extends Exception implements LocalizedException {

    /**
     * Assigned by each subclass to its RESOURCE_KEY.
     */
    protected String resourceKey;

    private Object[] parameters = new Object[0];

    public void setParameters(Object... parameters) {
        this.parameters = parameters;
    }

    public Object[] getParameters() {
        return parameters;
    }

    @Override
    public String getMessageResourceKey() {
        return resourceKey;
    }
}
