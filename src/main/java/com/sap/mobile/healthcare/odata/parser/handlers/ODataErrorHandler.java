/*
 * Parses an OData error element into an ODataErrorImpl through a tree of nested handlers: the top
 * handler fills code and message and opens an inner error, the inner-error handler fills the
 * transaction id and opens an errordetails list, and each errordetail gets its own handler for
 * code, message and severity. Each level gives a child handler the object to fill, then pushes it
 * onto xmlHandlers. Inner errors and details are linked to their parent only when their own
 * element closes. newError must be called before the first child element, since the children are
 * handed the current error.
 */
package com.sap.mobile.healthcare.odata.parser.handlers;

import com.sap.mobile.healthcare.odata.ODataError;
import com.sap.mobile.healthcare.odata.impl.ODataErrorDetailImpl;
import com.sap.mobile.healthcare.odata.impl.ODataErrorImpl;
import com.sap.mobile.healthcare.odata.impl.ODataInnerErrorImpl;

/**
 * This handler processes the error element of an OData response, including its code, message and
 * inner error with transaction id and error details.
 * 
 */
public class ODataErrorHandler extends DefaultODataHandler {

    private static final String ERROR_ELEMENT_NAME = "error";

    private static final String XML_META_CODE = "code";

    private static final String XML_META_INNER_ERROR = "innererror";

    private static final String XML_META_MESSAGE = "message";

    /**
     * Created by newError and shared with the code, message and inner-error handlers, which write
     * into it as their elements are read.
     */
    private ODataErrorImpl error;

    /**
     * Child handlers are built once per ODataErrorHandler and reused for every matching element;
     * only the objects they fill are swapped in before each push.
     */
    private ODataErrorCodeHandler errorCodeHandler = new ODataErrorCodeHandler(this);

    private ODataErrorMessageHandler errorMessageHandler = new ODataErrorMessageHandler(this);

    private ODataInnerErrorHandler innerErrorHandler = new ODataInnerErrorHandler(this);

    public ODataErrorHandler(AbstractODataHandler parent) {
        super(parent);
    }

    public void newError() {
        error = new ODataErrorImpl();
    }

    public ODataError getError() {
        return error;
    }

    @Override
    public void startElement(char[] localName, int start, int length) {
        if (equals(localName, start, length, XML_META_CODE)) {
            errorCodeHandler.setError(error);
            xmlHandlers.push(errorCodeHandler);
        } else if (equals(localName, start, length, XML_META_MESSAGE)) {
            errorMessageHandler.setError(error);
            xmlHandlers.push(errorMessageHandler);
        } else if (equals(localName, start, length, XML_META_INNER_ERROR)) {
            // A new inner error is created before each push, so every innererror element starts
            // from empty values; it is attached to the error only when that element closes.
            innerErrorHandler.newInnerError();
            innerErrorHandler.setError(error);
            xmlHandlers.push(innerErrorHandler);
        } else {
            super.startElement(localName, start, length);
        }
    }

    @Override
    protected String elementName() {
        return ERROR_ELEMENT_NAME;
    }

    private static class ODataErrorCodeHandler extends DefaultODataHandler {

        private static final String CODE_ELEMENT_NAME = "code";

        private ODataErrorImpl error;

        public ODataErrorCodeHandler(AbstractODataHandler parent) {
            super(parent);
        }

        public void setError(ODataErrorImpl error) {
            this.error = error;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Each call sets the code to just this chunk of text, replacing any earlier value.
            error.setErrorCode(new String(ch, start, length));
        }

        @Override
        protected String elementName() {
            return CODE_ELEMENT_NAME;
        }
    }

    private static class ODataErrorDetailHandler extends DefaultODataHandler {

        private static final String ERROR_DETAIL_ELEMENT_NAME = "errordetail";

        private static final String XML_META_CODE = "code";

        private static final String XML_META_MESSAGE = "message";

        private static final String XML_META_SEVERITY = "severity";

        /**
         * Replaced by newErrorDetail for each errordetail element; the code, message and severity
         * handlers receive this object before they are pushed.
         */
        private ODataErrorDetailImpl errorDetail;

        /**
         * The inner error that receives the finished detail; set by the details handler before
         * each errordetail element is handled.
         */
        private ODataInnerErrorImpl innerError;

        private ODataInnerErrorCodeHandler codeHandler = new ODataInnerErrorCodeHandler(this);

        private ODataInnerErrorMessageHandler messageHandler = new ODataInnerErrorMessageHandler(this);

        private ODataInnerErrorSeverityHandler severityHandler = new ODataInnerErrorSeverityHandler(this);

        public ODataErrorDetailHandler(AbstractODataHandler parent) {
            super(parent);
        }

        public void setInnerError(ODataInnerErrorImpl innerError) {
            this.innerError = innerError;
        }

        public void newErrorDetail() {
            this.errorDetail = new ODataErrorDetailImpl();
        }

        @Override
        public void startElement(char[] localName, int start, int length) {
            if (equals(localName, start, length, XML_META_CODE)) {
                codeHandler.setErrorDetail(errorDetail);
                xmlHandlers.push(codeHandler);
            } else if (equals(localName, start, length, XML_META_MESSAGE)) {
                messageHandler.setErrorDetail(errorDetail);
                xmlHandlers.push(messageHandler);
            } else if (equals(localName, start, length, XML_META_SEVERITY)) {
                severityHandler.setErrorDetail(errorDetail);
                xmlHandlers.push(severityHandler);
            } else {
                super.startElement(localName, start, length);
            }
        }

        @Override
        public void endElement(char[] localName, int start, int length) {
            // Other end tags are ignored; on its own closing tag the base handling runs first,
            // then the finished detail is added to the inner error.
            if (equals(localName, start, length, elementName())) {
                super.endElement(localName, start, length);
                innerError.addErrorDetail(errorDetail);
            }
        }

        @Override
        protected String elementName() {
            return ERROR_DETAIL_ELEMENT_NAME;
        }

    }

    private static class ODataErrorDetailsHandler extends DefaultODataHandler {

        private static final String ERROR_DETAILS_ELEMENT_NAME = "errordetails";

        private static final String XML_META_ERROR_DETAIL = "errordetail";

        private ODataInnerErrorImpl innerError;

        private ODataErrorDetailHandler errorDetailHandler = new ODataErrorDetailHandler(this);

        public ODataErrorDetailsHandler(AbstractODataHandler parent) {
            super(parent);
        }

        /**
         * Private, yet callable from ODataInnerErrorHandler because both classes are nested in the
         * same outer class.
         */
        private void setInnerError(ODataInnerErrorImpl innerError) {
            this.innerError = innerError;
        }

        @Override
        public void startElement(char[] localName, int start, int length) {
            if (equals(localName, start, length, XML_META_ERROR_DETAIL)) {
                // Each errordetail element gets a new detail object, and the detail handler is
                // told which inner error to add it to when the element closes.
                errorDetailHandler.setInnerError(innerError);
                errorDetailHandler.newErrorDetail();
                xmlHandlers.push(errorDetailHandler);
            } else {
                super.startElement(localName, start, length);
            }
        }

        @Override
        protected String elementName() {
            return ERROR_DETAILS_ELEMENT_NAME;
        }

    }

    private static class ODataErrorMessageHandler extends DefaultODataHandler {

        private static final String MESSAGE_ELEMENT_NAME = "message";

        private ODataErrorImpl error;

        public ODataErrorMessageHandler(AbstractODataHandler parent) {
            super(parent);
        }

        public void setError(ODataErrorImpl error) {
            this.error = error;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Each call sets the top-level message to just this chunk, replacing any earlier
            // value.
            error.setErrorMessage(new String(ch, start, length));
        }

        @Override
        protected String elementName() {
            return MESSAGE_ELEMENT_NAME;
        }
    }

    private static class ODataErrorTransactionIdHandler extends DefaultODataHandler {

        private static final String TRANSACTION_ID_ELEMENT_NAME = "transactionid";

        private ODataInnerErrorImpl innerError;

        public ODataErrorTransactionIdHandler(AbstractODataHandler parent) {
            super(parent);
        }

        private void setInnerError(ODataInnerErrorImpl innerError) {
            this.innerError = innerError;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Each call sets the transaction id to just this chunk, replacing any earlier value.
            innerError.setTransactionId(new String(ch, start, length));
        }

        @Override
        protected String elementName() {
            return TRANSACTION_ID_ELEMENT_NAME;
        }
    }

    private static class ODataInnerErrorCodeHandler extends DefaultODataHandler {

        private static final String CODE_ELEMENT_NAME = "code";

        private ODataErrorDetailImpl errorDetail;

        public ODataInnerErrorCodeHandler(AbstractODataHandler parent) {
            super(parent);
        }

        public void setErrorDetail(ODataErrorDetailImpl errorDetail) {
            this.errorDetail = errorDetail;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Writes the detail's code, not the top-level error code, because this handler is only
            // pushed from inside an errordetail element.
            errorDetail.setCode(new String(ch, start, length));
        }

        @Override
        protected String elementName() {
            return CODE_ELEMENT_NAME;
        }
    }

    private static class ODataInnerErrorHandler extends DefaultODataHandler {

        private static final String INNER_ERROR_ELEMENT_NAME = "innererror";

        private static final String XML_META_ERROR_DETAILS = "errordetails";

        private static final String XML_META_TRANSACTION_ID = "transactionid";

        private ODataErrorImpl error;

        /**
         * Set by newInnerError, which ODataErrorHandler calls before each push; the transaction id
         * and error details are written into it while the element is open.
         */
        private ODataInnerErrorImpl innerError;

        /**
         * Both children are built once and reused, receiving the current inner error before each
         * push.
         */
        private ODataErrorTransactionIdHandler errorTransactionIdHandler = new ODataErrorTransactionIdHandler(this);

        private ODataErrorDetailsHandler errorDetailsHandler = new ODataErrorDetailsHandler(this);

        public ODataInnerErrorHandler(AbstractODataHandler parent) {
            super(parent);
        }

        public void setError(ODataErrorImpl error) {
            this.error = error;
        }

        public void newInnerError() {
            this.innerError = new ODataInnerErrorImpl();
        }

        @Override
        public void startElement(char[] localName, int start, int length) {
            if (equals(localName, start, length, XML_META_TRANSACTION_ID)) {
                errorTransactionIdHandler.setInnerError(innerError);
                xmlHandlers.push(errorTransactionIdHandler);
            } else if (equals(localName, start, length, XML_META_ERROR_DETAILS)) {
                // The details handler writes into this same inner error, so every errordetail
                // inside one errordetails element is added to it.
                errorDetailsHandler.setInnerError(innerError);
                xmlHandlers.push(errorDetailsHandler);
            } else {
                super.startElement(localName, start, length);
            }
        }

        @Override
        public void endElement(char[] localName, int start, int length) {
            // Only its own closing tag triggers the base handling and attaches the inner error to
            // the error; other end tags are ignored.
            if (equals(localName, start, length, elementName())) {
                super.endElement(localName, start, length);
                error.setInnerError(innerError);
            }
        }

        @Override
        protected String elementName() {
            return INNER_ERROR_ELEMENT_NAME;
        }
    }

    private static class ODataInnerErrorMessageHandler extends DefaultODataHandler {

        private static final String MESSAGE_ELEMENT_NAME = "message";

        private ODataErrorDetailImpl errorDetail;

        public ODataInnerErrorMessageHandler(AbstractODataHandler parent) {
            super(parent);
        }

        public void setErrorDetail(ODataErrorDetailImpl errorDetail) {
            this.errorDetail = errorDetail;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Each call sets the detail's message to just this chunk, replacing any earlier value.
            errorDetail.setMessage(new String(ch, start, length));
        }

        @Override
        protected String elementName() {
            return MESSAGE_ELEMENT_NAME;
        }
    }

    private static class ODataInnerErrorSeverityHandler extends DefaultODataHandler {

        private static final String SEVERITY_ELEMENT_NAME = "severity";

        private ODataErrorDetailImpl errorDetail;

        public ODataInnerErrorSeverityHandler(AbstractODataHandler parent) {
            super(parent);
        }

        public void setErrorDetail(ODataErrorDetailImpl errorDetail) {
            this.errorDetail = errorDetail;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Each call sets the detail's severity to just this chunk, replacing any earlier
            // value.
            errorDetail.setSeverity(new String(ch, start, length));
        }

        @Override
        protected String elementName() {
            return SEVERITY_ELEMENT_NAME;
        }
    }

}
