/*
 * Holds the four identifiers of a service request: SRQ id, ASDL unique id, work order id and CSDL
 * sequence number. They are set once in the constructor and read back through getters as unparsed
 * strings, matching the String parameters taken by Log.logWithInfoParam.
 */
package com.brivanex.activation.jinterpreter;

class LogObject {
        private String srq_id = null;
        private String asdl_unid = null;
        private String wo_id = null;
        private String csdl_seq_no = null;

        LogObject(String srq_id, String asdl_unid, String wo_id, String csdl_seq_no) {
                this.srq_id = srq_id;
                this.asdl_unid = asdl_unid;
                this.wo_id = wo_id;
                this.csdl_seq_no = csdl_seq_no;
        }
        // getter
        String getSrqId() {
                return srq_id;
        }
        String getAsdlId() {
                return asdl_unid;
        }
        public String getCsdlSeqNo() {
                return csdl_seq_no;
        }
        public String getWoId() {
                return wo_id;
        }

}
