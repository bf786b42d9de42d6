/*
 * Answer type for the posted selection; it has no fields, so the body's content is dropped.
 */
package com.common.module.model

class ConsentResponse
