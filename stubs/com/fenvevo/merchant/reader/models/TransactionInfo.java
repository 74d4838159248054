package com.fenvevo.merchant.reader.models;

/**
 * Stand-in for the card-reader SDK's details of a completed card transaction. The checkout
 * stand-in completes none, so no result carries one.
 */
public class TransactionInfo {
}
