/*
 * Grammar for a parameter block: zero or more declarations, each made of a type, a label and a
 * semicolon. The type must be one of a fixed list of scalar, vector and matrix names, or color or
 * texture. Each matched rule becomes an instance of its symbol class.
 */
package io.landedor.spc.declarations

import io.landedor.kobold.Token
import io.landedor.kobold.matchers.Matcher
import io.landedor.kobold.matchers.None
import io.landedor.kobold.parser.Parser
import io.landedor.kobold.parser.ParserDSL
import io.landedor.kobold.parser.parser
import io.landedor.spc.program.DeclarationEnd
import io.landedor.spc.program.Label

fun parameterBlockParser(): Parser = parser {
    val label = terminal<Label>()
    val declarationEnd = terminal<DeclarationEnd>()

    val typeNonTerminal = nonTerminal(::SPLType)
    val declarationNonTerminal = nonTerminal(::ParameterDeclaration)
    val declarationListNonTerminal = nonTerminal(::ParameterDeclarationList)

    from(typeNonTerminal, type())
    from(declarationNonTerminal, then(then(typeNonTerminal, label), declarationEnd))
    // zeroOrMore lets an empty block parse to an empty list.
    from(declarationListNonTerminal, zeroOrMore(declarationNonTerminal))

    declarationListNonTerminal
}

fun ParserDSL.type(): Matcher {
    val dims = 2..4
    val scalar = listOf("bool", "int", "uint", "float", "double")
    val vectors = listOf("bvec", "ivec", "uvec", "vec", "dvec")
        .flatMap { type -> dims.map { type + it } }
    // The square forms mat2 to mat4, plus all nine matNxM combinations such as mat2x3.
    val matrices = dims.map { "mat$it" } + dims.flatMap {
            rows ->
        dims.map { cols -> "mat${rows}x$cols" }
    }
    val custom = listOf("color", "texture")

    val types = scalar + vectors + matrices + custom
    // Folding with None as the seed builds one alternation over every type name.
    return types.map { terminal(Token(it)) }
        .fold(None() as Matcher) { acc, type -> or(acc, type) }
}
