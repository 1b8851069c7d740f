/*
 * FmScore: the language of the score formula scripts (*.fmscore) that ScoreEvaluator runs.
 *
 * A script imports other scripts, names the results it reads, then assigns variables. A name in
 * upper case is a result type (its Java constant name) and is global; any other name is local to
 * the context it is assigned in. Each name is assigned once.
 *
 *   import "parts.fmscore";
 *   parameters PCMA_WRITING_LOAD, PCMA_WRITING_SAVE;
 *   reference = 1000;
 *   context writing {
 *       score = reference / geomean(PCMA_WRITING_LOAD, PCMA_WRITING_SAVE);
 *   }
 *   PCMA_WRITING_SCORE = geomean(score[]);
 *
 * Expressions: numbers, names, (...), ^ (right associative), * /, + -, function calls
 * (mean, geomean, min, max), name[] (every value of the name across contexts
 * and passes), NAME[i] (the value of a result in pass i) and $SETTING (a run setting's value).
 */
grammar FmScore;

program
    : import_declarations parameterDeclarations? (context | statement)* EOF
    ;

context
    : contextDeclaration '{' statements '}'
    ;

contextDeclaration
    : 'context' ID
    ;

statements
    : statement*
    ;

statement
    : ID '=' expression ';'
    ;

import_declarations
    : import_declaration*
    ;

import_declaration
    : 'import' STRING ';'
    ;

parameterDeclarations
    : 'parameters' ID (',' ID)* ';'
    ;

expression
    : ID '[' expression ']'                               # timeSeries
    | ID '[' ']'                                          # indirect
    | ID '(' (expression (',' expression)*)? ')'          # functionCall
    | '$' ID                                              # setting
    | '(' expression ')'                                  # parens
    | <assoc=right> expression '^' expression             # exponent
    | expression op=('*' | '/') expression                # mulDiv
    | expression op=('+' | '-') expression                # plusMinus
    | ID                                                  # variable
    | REAL                                                # real
    | INTEGER                                             # integer
    ;

ID : [a-zA-Z_] [a-zA-Z_0-9]* ;
REAL : [0-9]+ '.' [0-9]* ([eE] [+-]? [0-9]+)? | [0-9]+ [eE] [+-]? [0-9]+ ;
INTEGER : [0-9]+ ;
STRING : '"' ~["\r\n]* '"' ;
LINE_COMMENT : '//' ~[\r\n]* -> skip ;
BLOCK_COMMENT : '/*' .*? '*/' -> skip ;
WS : [ \t\r\n]+ -> skip ;
